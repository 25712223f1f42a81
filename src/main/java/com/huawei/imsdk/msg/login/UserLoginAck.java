/*
 * Login reply, code 0x1101, carrying the account, last login time and address as strings, and a
 * devicesList that starts as an empty ArrayList.
 */
package com.huawei.imsdk.msg.login;

import com.huawei.imsdk.msg.BaseAckMsg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class UserLoginAck extends BaseAckMsg {
    
    /**
     * Implements Serializable so Java serialization can write each entry; it pairs an int
     * deviceType with a long loginTime.
     */
    public static class LoginDevice implements Serializable {
        
        public int deviceType = 0;

        public long loginTime = 0;
    }
    
    public String userAccount = "";
    
    public String lastLoginTime = "";

    public String lastLoginAddress = "";

    public Collection<LoginDevice> devicesList = new ArrayList<LoginDevice>();
    
    public String __class__ = "UserLoginAck";
    
    public static final int MSGCODE = 0x1101;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
