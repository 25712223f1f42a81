package com.huawei.imsdk;

import com.huawei.imsdk.msg.chat.GroupChatAck;

/**
 * Pairs a pending request model with the callback that should receive its result.
 */
class HwMCacheMessageDataModel {
    /**
     * 用于requestMsg send  result 缓存
     */
    private MessageDatamodel chatMessageDataModel;
    /**
     * 请求回调
     */
    private HwMResultCallback callback;

    /**
     * 构造器
     *
     * @param dataModel query request data
     * @param callback  result callback
     */
    HwMCacheMessageDataModel(MessageDatamodel dataModel, HwMResultCallback callback) {
        this.chatMessageDataModel = dataModel;
        this.callback = callback;
    }

    /**
     * 获取具体请求数据
     *
     * @return ChatMessageDataModel
     */
    public MessageDatamodel getChatMessageDataModel() {
        return chatMessageDataModel;
    }

    /**
     * 设置具体的chatMessageDataModel请求对象
     *
     * @param chatMessageDataModel ChatMessageDataModel
     */
    public void setChatMessageDataModel(MessageDatamodel chatMessageDataModel) {
        this.chatMessageDataModel = chatMessageDataModel;
    }

    /**
     * 获取回调
     *
     * @return callback
     */
    public HwMResultCallback getCallback() {
        return callback;
    }

    /**
     * 设置回调
     *
     * @param callback callback
     */
    public void setCallback(HwMResultCallback<GroupChatAck> callback) {
        this.callback = callback;
    }
}
