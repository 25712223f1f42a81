/*
 * Channel message request, code 0x3002, holding an RtmMessage plus two byte flags that default to
 * 0.
 */
package com.huawei.imsdk.msg.rtm;

import com.huawei.imsdk.msg.BaseMsg;
import com.huawei.imsdk.msg.data.RtmMessage;

public class ChannelRTM extends BaseMsg {

    /**
     * Unlike the other fields, clientMsgId has no initialiser and is null until assigned.
     */
    public String clientMsgId;

    public RtmMessage rtmMessage = new RtmMessage();

    public byte enableHistoricalMessage = 0;

    public byte deliverMode = 0;

    public String __class__ = "ChannelRTM";

    public static final int MSGCODE = 0x3002;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
