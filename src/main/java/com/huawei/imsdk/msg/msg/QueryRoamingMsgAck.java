/*
 * Query reply, code 0x1501, carrying an account, a total count, the largest and smallest message
 * ids, and a list of ChatInfo entries.
 */
package com.huawei.imsdk.msg.msg;

import com.huawei.imsdk.msg.BaseAckMsg;
import com.huawei.imsdk.msg.data.ChatInfo;

import java.util.ArrayList;
import java.util.Collection;

public class QueryRoamingMsgAck extends BaseAckMsg {
    
    public String userAccount = "";
    
    public int msgTotalCount = 0;
    
    public long maxMsgId = 0;
    
    public long minMsgId = 0;
    
    /**
     * A fresh ArrayList per instance, so each reply holds its own list, empty until filled.
     */
    public Collection<ChatInfo> chatInfoList = new ArrayList<ChatInfo>();
    
    public String __class__ = "QueryRoamingMsgAck";
    
    public static final int MSGCODE = 0x1501;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
