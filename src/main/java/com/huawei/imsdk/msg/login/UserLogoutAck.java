/*
 * Logout reply carrying one account string, empty by default; its code 0x1103 is one above
 * UserLogout's.
 */
package com.huawei.imsdk.msg.login;

import com.huawei.imsdk.msg.BaseAckMsg;

public class UserLogoutAck extends BaseAckMsg {
    
    public String userAccount_ = "";
    
    public String __class__ = "UserLogoutAck";
    
    public static final int MSGCODE = 0x1103;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
