/*
 * Wraps an RtmMessage, and buildJson puts it in the envelope that its content type selects before
 * serializing it with Gson. buildJson also sets msgCode from the chosen envelope, so msgCode
 * matches the message only after buildJson has run.
 */
package com.huawei.imsdk;

import com.google.gson.GsonBuilder;
import com.huawei.imsdk.msg.data.RtmMessage;
import com.huawei.imsdk.msg.rtm.ChannelControlRTM;
import com.huawei.imsdk.msg.rtm.ChannelRTM;

/**
 * Rtm data model
 */
public class RtmMessageDataModel extends MessageDatamodel {

    private RtmMessage rtmMessage;

    /**
     * Defaults to 0. Only the ChannelRTM envelope carries it; the control envelope gets no deliver
     * mode.
     */
    private byte deliverMode = 0;

    /**
     * Create a RtmMessageDataModel instance.
     *
     * @param rtmMessage
     *            rtm message
     * @param sno
     *            message number
     */
    public RtmMessageDataModel(RtmMessage rtmMessage, String sno) {
        this.rtmMessage = rtmMessage;
        // sno is set here. The no-argument constructor keeps the base default "-1" and starts with
        // an empty RtmMessage.
        setSno(sno);
    }

    public RtmMessageDataModel() {
        this.rtmMessage = new RtmMessage();
    }

    public RtmMessage getRtmMessage() {
        return rtmMessage;
    }

    /**
     * set rtm message.
     *
     * @param rtmMessage
     *            rtm message
     */
    public void setRtmMessage(RtmMessage rtmMessage) {
        this.rtmMessage = rtmMessage;
    }

    @Override
    public String buildJson() {

        // text, meme and emoji go out as channel RTM, binary as channel control RTM
        switch (rtmMessage.contentType) {
            case HwMCommonDefines.RTM_MSG_CONTENT_TYPE_TXT:
            case HwMCommonDefines.RTM_MSG_CONTENT_TYPE_MEME:
            case HwMCommonDefines.RTM_MSG_CONTENT_TYPE_EMOJI:
                ChannelRTM channelRTM = new ChannelRTM();
                channelRTM.clientMsgId = getClientMsgId();
                channelRTM.rtmMessage = rtmMessage;
                channelRTM.deliverMode = getDeliverMode();
                setMsgCode(channelRTM.getMsgCode());
                // disableHtmlEscaping keeps characters such as <, > and & literal in the JSON
                // instead of writing them as Unicode escapes.
                return new GsonBuilder().disableHtmlEscaping().create().toJson(channelRTM);
            case HwMCommonDefines.RTM_MSG_CONTENT_TYPE_BIN:
                ChannelControlRTM channelCtlRTM = new ChannelControlRTM();
                channelCtlRTM.clientMsgId = getClientMsgId();
                channelCtlRTM.rtmControlMessage = rtmMessage;
                setMsgCode(channelCtlRTM.getMsgCode());

                // Byte arrays are serialized through ByteArrayToBase64TypeAdapter rather than as
                // Gson's default array of numbers.
                return new GsonBuilder().disableHtmlEscaping()
                        .registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
                        .create().toJson(channelCtlRTM);
            // Any other content type gives an empty string and leaves msgCode as it was.
            default:
                break;
        }
        return "";
    }

    public byte getDeliverMode() {
        return deliverMode;
    }

    public void setDeliverMode(byte deliverMode) {
        this.deliverMode = deliverMode;
    }
}
