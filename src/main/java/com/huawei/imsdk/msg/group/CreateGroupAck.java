/*
 * Reply to CreateGroup, coded 0x1301, one above the request; it carries a GroupInfo that starts as
 * a fresh default instance rather than null.
 */
package com.huawei.imsdk.msg.group;

import com.huawei.imsdk.msg.BaseAckMsg;
import com.huawei.imsdk.msg.data.GroupInfo;

public class CreateGroupAck extends BaseAckMsg {
    
    public GroupInfo groupInfo_ = new GroupInfo();
    
    public String __class__ = "CreateGroupAck";
    
    public static final int MSGCODE = 0x1301;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
