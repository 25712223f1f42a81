/*
 * Request pairing a numeric groupId with a confId string, defaulting to 0 and empty; its code is
 * 0x135E.
 */
package com.huawei.imsdk.msg.group;

import com.huawei.imsdk.msg.BaseMsg;

public class JoinMeetingGroup extends BaseMsg {
    
    public long groupId = 0;
    
    public String confId = "";
    
    public String __class__ = "JoinMeetingGroup";
    
    public static final int MSGCODE = 0x135E;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
