/*
 * Logout request with no payload fields; its code is 0x1102.
 */
package com.huawei.imsdk.msg.login;

import com.huawei.imsdk.msg.BaseMsg;

public class UserLogout extends BaseMsg {
    
    public String __class__ = "UserLogout";
    
    public static final int MSGCODE = 0x1102;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
