/*
 * Declares the callbacks for connection success or error, incoming text messages, kick-out
 * notices, and RTM messages and refresh notifies. The interface is package-private, so only code
 * in this package can implement it.
 */
package com.huawei.imsdk;

import com.huawei.imsdk.msg.data.ChatInfo;
import com.huawei.imsdk.msg.data.DeviceInfo;
import com.huawei.imsdk.msg.rtm.ChannelRtmRefreshNotify;
import com.huawei.imsdk.msg.rtm.QueryChannelRtmMessageAck;

/**
 * Listener interface.
 */
interface HwMListener {

    void onConnectSuccess();

    void onConnectError(int errorCode, String errorMessage);
    
    void onReceiveTextMessage(ChatInfo messageInfo);

    void onReceiveKickoutNotify(DeviceInfo deviceInfo, long operateTime, int kickoutCause); 
    
    void onReceiveRtmMessage(QueryChannelRtmMessageAck rtmMessageAck);

    void onReceiveRtmNotify(ChannelRtmRefreshNotify channelRtmRefreshNotify);
}
