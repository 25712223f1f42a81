/*
 * Message with no payload fields; only its type and the code 0x110A set it apart.
 */
package com.huawei.imsdk.msg.login;

import com.huawei.imsdk.msg.BaseMsg;

public class UserHeartBeat extends BaseMsg {
    
    public String __class__ = "UserHeartBeat";
    
    public static final int MSGCODE = 0x110A;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
