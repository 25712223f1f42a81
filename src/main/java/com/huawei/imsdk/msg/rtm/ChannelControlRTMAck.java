/*
 * Reply coded 0x3005 carrying a numeric msgId and the clientMsgId string, zero and empty by
 * default.
 */
package com.huawei.imsdk.msg.rtm;

import com.huawei.imsdk.msg.BaseAckMsg;

public class ChannelControlRTMAck extends BaseAckMsg {

    public long msgId = 0;

    public String clientMsgId = "";

    public String __class__ = "ChannelControlRTM";

    public static final int MSGCODE = 0x3005;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
