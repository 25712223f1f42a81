/*
 * Report naming a joinedChannelId and an action byte, both 0 by default; its code is 0x3008.
 */
package com.huawei.imsdk.msg.rtm;

import com.huawei.imsdk.msg.BaseMsg;

public class ReportJoinedChannel extends BaseMsg {

    public long joinedChannelId = 0;

    public byte action = 0;

    public String __class__ = "ReportJoinedChannel";

    public static final int MSGCODE = 0x3008;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
