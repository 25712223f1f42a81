/*
 * Notice carrying sender and receiver strings, a msgType byte and an RtmMessage created at
 * construction, so that field starts non-null; its code is 0x3062.
 */
package com.huawei.imsdk.msg.rtm;

import com.huawei.imsdk.msg.BaseMsg;
import com.huawei.imsdk.msg.data.RtmMessage;

public class RtmMessageNotify extends BaseMsg {

    public String sender = "";

    public String receiver = "";

    public byte msgType = 0;

    public RtmMessage rtmMessage = new RtmMessage();

    public String __class__ = "RtmMessageNotify";

    public static final int MSGCODE = 0x3062;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
