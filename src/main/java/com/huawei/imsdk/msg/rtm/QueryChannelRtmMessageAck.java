package com.huawei.imsdk.msg.rtm;

import com.huawei.imsdk.msg.BaseAckMsg;
import com.huawei.imsdk.msg.data.RtmMessage;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Query reply, code 0x3007, carrying a total count, the largest and smallest message ids as longs,
 * and a list of RtmMessage entries that starts as an empty ArrayList.
 */
public class QueryChannelRtmMessageAck extends BaseAckMsg {

    public int msgTotlCount = 0;

    public long maxMsgId = 0;

    public long minMsgId = 0;

    public Collection<RtmMessage> rtmMessages = new ArrayList<>();

    public String __class__ = "QueryChannelRtmMessageAck";

    public static final int MSGCODE = 0x3007;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
