/*
 * Reply carrying no data of its own beyond the base ack; its code is 0x133F.
 */
package com.huawei.imsdk.msg.group;

import com.huawei.imsdk.msg.BaseAckMsg;

public class LeaveGroupAck extends BaseAckMsg {
    
    public String __class__ = "LeaveGroupAck";
    
    public static final int MSGCODE = 0x133F;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
