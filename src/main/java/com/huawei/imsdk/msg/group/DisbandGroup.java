/*
 * Request naming one group by its numeric groupId, which stays 0 until set; its code is 0x1302.
 */
package com.huawei.imsdk.msg.group;

import com.huawei.imsdk.msg.BaseMsg;

public class DisbandGroup extends BaseMsg {
    
    public long groupId = 0;
    
    public String __class__ = "DisbandGroup";
    
    public static final int MSGCODE = 0x1302;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
