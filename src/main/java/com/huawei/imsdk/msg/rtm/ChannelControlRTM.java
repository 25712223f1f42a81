/*
 * Channel control request carrying a clientMsgId string and an RtmMessage built at construction;
 * its code is 0x3004.
 */
package com.huawei.imsdk.msg.rtm;

import com.huawei.imsdk.msg.BaseMsg;
import com.huawei.imsdk.msg.data.RtmMessage;

public class ChannelControlRTM extends BaseMsg {

    public String clientMsgId = "";

    public RtmMessage rtmControlMessage = new RtmMessage();

    public String __class__ = "ChannelControlRTM";

    public static final int MSGCODE = 0x3004;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
