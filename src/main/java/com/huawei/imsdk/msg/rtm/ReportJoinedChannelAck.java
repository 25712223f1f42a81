/*
 * Reply with no fields of its own beyond the base ack; its code is 0x3009.
 */
package com.huawei.imsdk.msg.rtm;

import com.huawei.imsdk.msg.BaseAckMsg;

public class ReportJoinedChannelAck extends BaseAckMsg {

    public String __class__ = "ReportSelfChannelInfoAck";

    public static final int MSGCODE = 0x3009;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
