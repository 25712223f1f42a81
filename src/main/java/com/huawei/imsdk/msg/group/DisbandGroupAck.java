/*
 * Reply with no fields beyond the base ack and its class-name string; its code is 0x1303.
 */
package com.huawei.imsdk.msg.group;

import com.huawei.imsdk.msg.BaseAckMsg;

public class DisbandGroupAck extends BaseAckMsg {
    
    public String __class__ = "DisbandGroupAck";
    
    public static final int MSGCODE = 0x1303;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
