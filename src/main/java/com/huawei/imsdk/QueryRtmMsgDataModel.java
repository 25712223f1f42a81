/*
 * Wraps a QueryChannelRtmMessage and serializes it with Gson as it is. msgCode is copied from the
 * message created in the constructor, and replacing the message through the setter leaves msgCode
 * unchanged.
 */
package com.huawei.imsdk;

import com.google.gson.Gson;
import com.huawei.imsdk.msg.rtm.QueryChannelRtmMessage;

/**
 * QueryRtmMsgDataModel
 */
public class QueryRtmMsgDataModel extends MessageDatamodel {

    private QueryChannelRtmMessage queryChannelRtmMessage;

    public QueryRtmMsgDataModel() {
        this.queryChannelRtmMessage = new QueryChannelRtmMessage();
        setMsgCode(queryChannelRtmMessage.getMsgCode());
    }

    public QueryChannelRtmMessage getQueryChannelRtmMessage() {
        return queryChannelRtmMessage;
    }

    public void setQueryChannelRtmMessage(QueryChannelRtmMessage queryChannelRtmMessage) {
        this.queryChannelRtmMessage = queryChannelRtmMessage;
    }

    @Override
    public String buildJson() {
        return new Gson().toJson(queryChannelRtmMessage);
    }
}
