/*
 * Request naming the group to leave by its numeric groupId, 0 by default; its code is 0x133E.
 */
package com.huawei.imsdk.msg.group;

import com.huawei.imsdk.msg.BaseMsg;

public class LeaveGroup extends BaseMsg {
    
    public long groupId = 0;
    
    public String __class__ = "LeaveGroup";
    
    public static final int MSGCODE = 0x133E;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
