/*
 * Reply coded 0x3003 with a numeric msgId and a clientMsgId that, having no initialiser, stays
 * null until set.
 */
package com.huawei.imsdk.msg.rtm;

import com.huawei.imsdk.msg.BaseAckMsg;

public class ChannelRTMAck extends BaseAckMsg {

    public long msgId = 0;

    public String clientMsgId;

    public String __class__ = "ChannelRTMAck";

    public static final int MSGCODE = 0x3003;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
