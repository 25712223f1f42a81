/*
 * Notice about a user account, carrying two DeviceInfo values for the operating and the kicked-out
 * device, a long operateTime and a short kickoutCause; object fields start non-null, numbers at 0,
 * and its code is 0x111C.
 */
package com.huawei.imsdk.msg.login;

import com.huawei.imsdk.msg.BaseMsg;
import com.huawei.imsdk.msg.data.DeviceInfo;

public class UserKickoffNotify extends BaseMsg {
    
    public String userAccount = new String();
    
    public DeviceInfo operateDevice = new DeviceInfo();
    
    public DeviceInfo kickedOutDevice = new DeviceInfo();
    
    public long operateTime = 0;
    
    public short kickoutCause = 0;
    
    public String __class__ = "UserKickoffNotify";
    
    public static final int MSGCODE = 0x111C;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
