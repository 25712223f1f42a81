package com.huawei.imsdk;

import com.huawei.imsdk.msg.data.ChatInfo;
import com.huawei.imsdk.msg.data.DeviceInfo;
import com.huawei.imsdk.msg.rtm.QueryChannelRtmMessageAck;

/**
 * IHWMLoginCallBack
 * 
 */
public interface HwMLoginCallBack {

    /**
     * onLoginSuccess
     */
    void onLoginSuccess();

    /**
     * onLoginError
     * @param errorCode Normal
     * @param errorDesc Normal
     */
    void onLoginError(int errorCode, String errorDesc);
    
    /**
     * onReceiveTextMessage
     * @param messageInfo
     *            Message info class.
     */
    void onReceiveTextMessage(ChatInfo messageInfo);

    /**
     * onReceiveKickoutNotify
     * @param deviceInfo Normal
     * @param operateTime Normal
     * @param kickoutCause Normal
     */
    void onReceiveKickoutNotify(DeviceInfo deviceInfo, long operateTime, int kickoutCause);
    
    /**
     * onReLoginSuccess
     * @param lastMessageId Normal
     */
    void onReLoginSuccess(long lastMessageId);
    
    /**
     * onReLoginFail
     * @param errorCode Normal
     * @param errorDesc Normal
     */
    void onReLoginFail(int errorCode, String errorDesc);

    /**
     * onReceiveRtmMessage
     * @param rtmMessageAck Normal
     */
    void onReceiveRtmMessage(QueryChannelRtmMessageAck rtmMessageAck);

    /**
     * onQueryRtmMessageFailed
     * @param errorCode Normal
     * @param errorDesc Normal
     */
    void onQueryRtmMessageFailed(int errorCode, String errorDesc);
}
