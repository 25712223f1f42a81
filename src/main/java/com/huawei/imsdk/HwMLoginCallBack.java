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
     * @param versionNo Normal
     * @param diffCount Normal
     */
    void onReceiveKickoutNotify(DeviceInfo deviceInfo, long versionNo, int diffCount);
    
    /**
     * onReLoginSuccess
     * @param versionNo Normal
     */
    void onReLoginSuccess(long versionNo);
    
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
