/*
 * Notice naming a channelId and a latestMsgId, both longs defaulting to 0; its code is 0x3060.
 */
package com.huawei.imsdk.msg.rtm;

import com.huawei.imsdk.msg.BaseMsg;

public class ChannelRtmRefreshNotify extends BaseMsg {

    public long channelId = 0;

    public long latestMsgId = 0;

    public String __class__ = "ChannelRtmRefreshNotify";

    public static final int MSGCODE = 0x3060;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
