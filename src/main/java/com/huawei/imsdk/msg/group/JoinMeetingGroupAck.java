/*
 * Reply to JoinMeetingGroup, coded 0x135F, carrying a GroupInfo created at construction, so the
 * field is non-null unless replaced.
 */
package com.huawei.imsdk.msg.group;

import com.huawei.imsdk.msg.BaseAckMsg;
import com.huawei.imsdk.msg.data.GroupInfo;

public class JoinMeetingGroupAck extends BaseAckMsg {
    
    public GroupInfo groupInfo = new GroupInfo();
    
    public String __class__ = "JoinMeetingGroupAck";
    
    public static final int MSGCODE = 0x135F;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
