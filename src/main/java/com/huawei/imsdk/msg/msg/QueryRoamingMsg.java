/*
 * Query request selecting messages by chatType, sender account, groupId, a msgId, a count and a
 * direction byte; numeric fields default to 0 except chatType 1, and its code is 0x1500.
 */
package com.huawei.imsdk.msg.msg;

import com.huawei.imsdk.msg.BaseMsg;

public class QueryRoamingMsg extends BaseMsg {
    
    public byte chatType = 1;
    
    public String senderAccount = "";
    
    public long groupId = 0;
    
    public long msgId = 0;
    
    public int msgCount = 0;
    
    public byte queryDirection = 0;
    
    public String __class__ = "QueryRoamingMsg";
    
    public static final int MSGCODE = 0x1500;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
