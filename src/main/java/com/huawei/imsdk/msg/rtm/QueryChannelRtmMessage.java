/*
 * Query request naming a channelId with a startMsgId and an endMsgId, all longs defaulting to 0;
 * its code is 0x3006.
 */
package com.huawei.imsdk.msg.rtm;

import com.huawei.imsdk.msg.BaseMsg;

public class QueryChannelRtmMessage extends BaseMsg {

    public long channelId = 0;

    public long startMsgId = 0;

    public long endMsgId = 0;

    public String __class__ = "QueryChannelRtmMessage";

    public static final int MSGCODE = 0x3006;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
