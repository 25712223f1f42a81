/*
 * Empty reply to UserHeartBeat; its code 0x110B is one above the request's.
 */
package com.huawei.imsdk.msg.login;

import com.huawei.imsdk.msg.BaseAckMsg;

public class UserHeartBeatAck extends BaseAckMsg {
    
    public String __class__ = "UserHeartBeatAck";
    
    public static final int MSGCODE = 0x110B;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
