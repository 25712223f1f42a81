/*
 * Login request holding account, client type, app id, address, token, device and language fields;
 * strings default to empty except appId "1" and language "ZH", clientType starts at 1, and its
 * code is 0x1100.
 */
package com.huawei.imsdk.msg.login;

import com.huawei.imsdk.msg.BaseMsg;

public class UserLogin extends BaseMsg {
    
    public String userAccount = new String();
    
    public byte clientType = 1;
    
    public String appId = "1";
    
    public String loginAddr = "";
    
    public String token = "";
    
    public String deviceId = "";
    
    public String language = "ZH";
    
    public String loginExtData = "";
    
    public String deviceName = "";
    
    public String __class__ = "UserLogin";
    
    public static final int MSGCODE = 0x1100;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
