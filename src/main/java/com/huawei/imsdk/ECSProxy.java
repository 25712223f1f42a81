package com.huawei.imsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.imsdk.concurrent.ThreadManager;
import com.huawei.imsdk.log.Logger;
import com.huawei.imsdk.msg.BaseAckMsg;
import com.huawei.imsdk.msg.BaseMsg;
import com.huawei.imsdk.msg.chat.ChatNotify;
import com.huawei.imsdk.msg.chat.GroupChatAck;
import com.huawei.imsdk.msg.chat.WithdrawChatAck;
import com.huawei.imsdk.msg.login.UserLogout;
import com.huawei.imsdk.msg.msg.QueryRoamingMsgAck;
import com.huawei.imsdk.msg.rtm.QueryChannelRtmMessageAck;
import com.huawei.imsdk.msg.rtm.RtmMessageNotify;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

/**
 * 华为终端会议服务客户端 和 ECS通信代理类
 */
class ECSProxy {
    static {
        System.loadLibrary("imsdk");
    }

    /**
     * timeout for mim nbr.
     */
    public static final int MIM_NBR_TIMEOUT = 1000;

    /**
     * 句柄，C++侧对象标识，和C++侧一一对应
     */
    private int handle = -1;
    /**
     * handle 转成string 日志标签
     */
    private String TAG;

    /**
     * 初始化时传入的Context
     */
    private Context mContext;

    /**
     * 请求回调
     */
    private final HashMap<String, HwMResultCallback> callbackMap = new HashMap<>();

    /**
     * tls 回调
     */
    private HwMListener hwMListener;

    /**
     * 用来解析接收到的消息
     */
    private AckMsgListener ackListener;

    /**
     * 回调列表锁
     */
    private final Object lock = new Object();

    /**
     * 初始化日志
     *
     * @param logPrintLevel 日志输出等级
     * @param sdkLogPath sdk日志保存地址
     */
    static void initLogger(int logPrintLevel, String sdkLogPath) {
        // msdk启动时，初始化log
        if (TextUtils.isEmpty(sdkLogPath)) {
            return;
        }
        if (!HwMCommonUtils.isExist(sdkLogPath)) {
            HwMCommonUtils.createFile(sdkLogPath);
        }
        Logger.initLogger(logPrintLevel, sdkLogPath);
    }

    /**
     *  构造函数，创建C++侧 handle
     */
    ECSProxy() {
        // A negative handle means native creation failed; init() retries creation in that case.
        handle = createHandle();
        TAG = String.valueOf(handle);
    }

    /**
     * 初始化handle
     *
     * @param context Context
     * @param logPrintLevel log level
     * @param sdkLogPath sdk log path
     * @return 初始化结果
     */
    boolean init(Context context, int logPrintLevel, String sdkLogPath) {
        if (context == null) {
            Logger.error(TAG, "context is null");
            return false;
        }
        mContext = context;

        initLogger(logPrintLevel, sdkLogPath);
        // Only recreates the handle if construction or a previous unInit() left it negative, so
        // init() on a live handle keeps it.
        if (handle < 0) {
            Logger.info(TAG, "handle need create");
            handle = createHandle();
            if (handle < 0) {
                Logger.error(TAG, "create handle failed");
                return false;
            }
            // The log tag tracks the handle so log lines from different proxies can be told apart.
            TAG = String.valueOf(handle);
        }

        Logger.info(TAG, "handle is created:" + handle);
        return true;
    }

    /**
     * 终止handle
     */
    void unInit() {
        // Stopping first fails every pending callback while the ack listener is still set, since
        // stopProxy() dereferences it.
        stopProxy();
        ackListener = null;
        mContext = null;
        if (handle >= 0) {
            destoryHandle(handle);
        }
        // Reset even when no handle existed so later calls see the uninitialised state and init()
        // recreates it.
        handle = -1;
    }

    /**
     * 启动连接
     *
     * @param appSystemContext Context
     * @param configServerIP config server IP addr
     * @param nodeServerPort node server port address
     * @param cmsCACertFullPath CA certification file path
     * @param appCMSUrl application center certificate subject name
     * @param connectTimeout connect timeout
     * @param msgListener message listener
     * @return start result
     */
    boolean startProxy(Context appSystemContext, String configServerIP, String nodeServerPort, String cmsCACertFullPath, String appCMSUrl, long connectTimeout, HwMListener msgListener) {
        // Requires init(); a negative handle means the native side has no connection object.
        if (handle < 0) {
            Logger.error(TAG, "handle is error,please init first");
            return false;
        }
        hwMListener = msgListener;

        // The raw metainfo resource is read whole and passed to the native start call as the
        // allowed version string.
        InputStream metainfoInput = appSystemContext.getResources().openRawResource(R.raw.__metainfo);
        String allowVers = HwMCommonUtils.getStringFromInputStream(metainfoInput);

        boolean isStartSucc = start(handle, configServerIP, nodeServerPort, cmsCACertFullPath, allowVers, appCMSUrl, connectTimeout);

        if (!isStartSucc) {
            // The failure is also reported through the listener, off the calling thread after a
            // short delay, so callers see it asynchronously as with other connect errors.
            ThreadManager.getInstance().addToFixedThreadPool(new Runnable() {
                @Override
                public void run() {
                    try {
                        //无法接口同步返回，异步处理回调
                        Thread.sleep(50);
                    } catch (Exception e) {
                        //IGNORE THIS
                    }
                    // The error code reported is MIM_NBR_TIMEOUT, 1000.
                    hwMListener.onConnectError(MIM_NBR_TIMEOUT, "start connect failed");
                }
            });
        }
        return isStartSucc;
    }

    /**
     * 掉线后重连，取消所有未完成的请求
     *
     * @param msgListener message listener
     */
    void reconnectProxy(HwMListener msgListener) {

        // Pending requests are failed with 9998 before reconnecting; the map is copied and cleared
        // first so callbacks that send new requests do not alter the map being iterated.
        synchronized (lock) {
            // 遍历清除所有回调
            HashMap<String, HwMResultCallback> copyCallback = new HashMap<>(callbackMap);
            callbackMap.clear();
            Set<String> keys = copyCallback.keySet();
            for (String key : keys) {
                HwMResultCallback callback = copyCallback.get(key);
                if (callback != null) {
                    // Group chat requests are reported by their client message id when the
                    // listener knows one, otherwise by the sno string.
                    String clientMsgId = ackListener.findClientMsgIdForGroupChat(key);
                    if (clientMsgId != null) {
                        callback.onFailure(clientMsgId, HwMCommonDefines.ERROR_REQUEST_CANCEL, "network is disconnect,cancel all request for reconnect");
                    } else {
                        callback.onFailure(key, HwMCommonDefines.ERROR_REQUEST_CANCEL,
                                "network is disconnect,cancel all request for reconnect");
                    }
                }
            }
        }

        // A null listener keeps the existing one.
        if (msgListener != null) {
            hwMListener = msgListener;
        }

        reconnect(handle);
    }

    /**
     * 发送消息并设置回调
     *
     * @param sendMsg request message
     * @param msgCode message type
     * @param reqTimeout request timeout
     * @param callback HwMResultCallback
     * @return request sno
     */
    long sendMessage(String sendMsg, int msgCode, long reqTimeout, HwMResultCallback callback) {
        long timeout = reqTimeout;
        // Timeouts below 1000 ms are raised to 1000; for example 300 becomes 1000.
        if (timeout < 1000) {
            Log.e(TAG, "timeout is give too small,set default 1000ms");
            timeout = 1000;
        }
        long sno;
        // The lock is held from the send until the callback is registered, so that an answer
        // handled at once still finds it.
        synchronized (lock) {
            sno = sendMsgWithCallBack(handle, sendMsg, msgCode, timeout);
            // Only a positive sno means the message was queued natively; otherwise no callback is
            // registered and the caller gets the sno back.
            if (sno > 0) {
                // A logout (UserLogout.MSGCODE) never gets a registered callback, so its result is
                // never delivered through callbackMap.
                if (null != callback && msgCode != UserLogout.MSGCODE) {
                    String snoStr = String.valueOf(sno);
                    // Replaces any stale entry with the same sno so the newest callback wins.
                    callbackMap.remove(snoStr);
                    callbackMap.put(snoStr, callback);
                }
            }
        }
        return sno;
    }

    /**
     * set this msgCode receive msg call back , make receive msg can receive
     *
     * @param msgCode message type
     */
    void setNotifyCallback(int msgCode) {
        setNotifyMsgCallback(handle, msgCode);
    }

    HwMListener getHwMListener() {
        return hwMListener;
    }

    void stopProxy() {
        // Same cancellation as reconnectProxy but with a stop message; the native stop follows
        // after all callbacks have run.
        synchronized (lock) {
            // 遍历清除所有回调
            HashMap<String, HwMResultCallback> copyCallback = new HashMap<>(callbackMap);
            callbackMap.clear();
            Set<String> keys = copyCallback.keySet();
            for (String key : keys) {
                HwMResultCallback callback = copyCallback.get(key);
                if (callback != null) {
                    String clientMsgId = ackListener.findClientMsgIdForGroupChat(key);
                    if (clientMsgId != null) {
                        callback.onFailure(clientMsgId, HwMCommonDefines.ERROR_REQUEST_CANCEL, "stop connect,cancel all request");
                    } else {
                        callback.onFailure(key, HwMCommonDefines.ERROR_REQUEST_CANCEL, "stop connect,cancel all request");
                    }
                }
            }
        }

        stop(handle);
    }

    boolean isProxyConnected() {
        return isConnected(handle);
    }

    /**
     * 设置消息接收监听
     *
     * @param listener AckMsgListener instance
     */
    void setAckListener(AckMsgListener listener) {
        ackListener = listener;
    }

    /**
     * 业务消息返回回调
     *
     * @param sno message sno
     * @param msgCode 消息类型
     * @param ackJson 返回消息json
     * @param serverTime 消息记录服务时间
     */
    private void onReceiveMsg(final long sno, final int msgCode, final String ackJson, long serverTime) {
        Logger.warn(TAG, "receive serverTime:" + serverTime);
        if (TextUtils.isEmpty(ackJson)) {
            return;
        }
        if (null == ackListener) {
            Logger.error(TAG, "not find decodeListener,return,cmdcode:" + msgCode);
            return;
        }

        Logger.debug(TAG, "decodeReceiveMsg");
        BaseMsg baseMsg = ackListener.handleReceiveMsg(msgCode, ackJson);

        if (baseMsg == null) {
            Logger.info(TAG, "baseMsg is null return ");
            return;
        }

        if (baseMsg instanceof BaseAckMsg) {
            //处理消息ack
            Logger.debug(TAG, "receive Message is type BaseAckMsg");
            final BaseAckMsg ackMsg = (BaseAckMsg) baseMsg;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        String snoStr = String.valueOf(sno);
                        // Removing under the lock makes each sno complete at most once, whether by
                        // ack, error or timeout.
                        HwMResultCallback chatCallback = callbackMap.remove(snoStr);
                        String clientMsgId = ackListener.findClientMsgIdForGroupChat(snoStr);
                        if (chatCallback != null) {
                            // Result 0 is success; group chat acks report their own clientMsgId,
                            // others the sno string.
                            if (ackMsg.result == 0) {
                                if (ackMsg instanceof GroupChatAck) {
                                    chatCallback.onSuccess(((GroupChatAck) ackMsg).clientMsgId, ackMsg);
                                } else {
                                    chatCallback.onSuccess(snoStr, ackMsg);
                                }
                            } else {
                                if (ackMsg instanceof GroupChatAck) {
                                    //回调中clientMsgId防空
                                    if (((GroupChatAck) ackMsg).clientMsgId.length() > 0) {
                                        clientMsgId = ((GroupChatAck) ackMsg).clientMsgId;
                                    }
                                    chatCallback.onFailure(clientMsgId, ackMsg.result, ackMsg.resultDesc);
                                } else {
                                    chatCallback.onFailure(snoStr, ackMsg.result, ackMsg.resultDesc);
                                }
                            }
                        }
                    }
                }
            };

            // 这些消息类型在消息线程中按序处理，其余放入线程池
            if (ackMsg.getMsgCode() == GroupChatAck.MSGCODE
                    || ackMsg.getMsgCode() == QueryRoamingMsgAck.MSGCODE
                    || ackMsg.getMsgCode() == ChatNotify.MSGCODE
                    || ackMsg.getMsgCode() == RtmMessageNotify.MSGCODE
                    || ackMsg.getMsgCode() == QueryChannelRtmMessageAck.MSGCODE
                    || ackMsg.getMsgCode() == WithdrawChatAck.MSGCODE) {
                ThreadManager.getInstance().addMessageThread(runnable);
            } else {
                ThreadManager.getInstance().addToFixedThreadPool(runnable);
            }
        }

    }

    /**
     * 返回错误信息回调
     *
     * @param sno 消息sno
     * @param msgCode 消息类型
     * @param errcode error code
     * @param errdesc error description
     */
    private void onError(final long sno, int msgCode, int errcode, String errdesc) {
        Logger.error(TAG, "receive error msg: code=" + errcode + ",desc=" + errdesc);
        synchronized (lock) {
            String snoStr = String.valueOf(sno);
            HwMResultCallback callback = callbackMap.remove(snoStr);
            if (callback != null) {
                callback.onFailure(snoStr, errcode, errdesc);
            }
        }
    }

    /**
     * TLS链路连接超时回调 ,此处回调不得做耗时操作
     *
     * @param isCancel is cancel all
     */
    private void onConnectTimeout(final boolean isCancel) {
        Logger.error(TAG, "TLS Connect timeout");
        // 此处回调不得做耗时操作
        if (hwMListener != null) {
            if (isCancel) {
                hwMListener.onConnectError(HwMCommonDefines.ERROR_REQUEST_CANCEL, "connect time out");
            } else {
                hwMListener.onConnectError(HwMCommonDefines.ERROR_REQUEST_TIMEOUT, "connect time out");
            }
        }
    }

    private void onConnectSuccess() {
        Logger.info(TAG, "TLS Connect success");

        // 此处回调不得做耗时操作
        if (hwMListener != null) {
            hwMListener.onConnectSuccess();
        }

    }

    private void onConnectError(int errcode, String errdesc) {
        Logger.error(TAG, "TLS Connect error");
        // 此处回调不得做耗时操作
        if (hwMListener != null) {
            hwMListener.onConnectError(errcode, errdesc);
        }

    }

    /**
     * Invoked from native code; cancel maps to 9998 and timeout to 9999, keyed by clientMsgId when
     * one is known.
     */
    private void onMsgTimeout(long sno, int cmdcode, boolean isCancel) {

        Logger.error(TAG, "onMsgTimeout");
        synchronized (lock) {

            String snoStr = String.valueOf(sno);
            HwMResultCallback callback = callbackMap.remove(snoStr);
            if (callback != null) {
                String clientMsgId = ackListener.findClientMsgIdForGroupChat(snoStr);
                if (isCancel) {
                    if (clientMsgId != null) {
                        callback.onFailure(clientMsgId, HwMCommonDefines.ERROR_REQUEST_CANCEL, "network is disconnect,cancel all request for reconnect");
                    } else {
                        callback.onFailure(snoStr, HwMCommonDefines.ERROR_REQUEST_CANCEL, "request cancel");
                    }
                } else {
                    if (clientMsgId != null) {
                        callback.onFailure(clientMsgId, HwMCommonDefines.ERROR_REQUEST_TIMEOUT, "request timeout");
                    } else {
                        callback.onFailure(snoStr, HwMCommonDefines.ERROR_REQUEST_TIMEOUT, "request timeout");
                    }
                }
            }
        }

    }

    /**
     * C++侧初始化
     *
     * @return init result
     */
    private native boolean init();

    /**
     * 创建C++侧 Handle
     *
     * @return handle
     */
    private native int createHandle();

    /**
     * 销毁C++侧 Handle
     *
     * @param handle message handle
     */
    private native void destoryHandle(int handle);

    /**
     * 连接到ECS
     *
     * @param handle message handle
     * @param szServerIP config server IP address
     * @param szPort node server port address
     * @param szServerCertificatePath CA certification file path
     * @param appVersion application version
     * @param szTlsServerName application center certificate subject name
     * @param msTimeout time out
     * @return boolean value
     */
    private native boolean start(int handle, String szServerIP, String szPort, String szServerCertificatePath, String appVersion, String szTlsServerName, long msTimeout);

    /**
     * 重新连接到ECS
     *
     * @param handle message handle
     */
    private native void reconnect(int handle);

    /**
     * send msg
     *
     * @param handle  message handle
     * @param msg     request json message
     * @param msgType request msgType
     * @param timeout request timeout
     * @return request sno
     */
    private native long sendMsgWithCallBack(int handle, String msg, int msgType, long timeout);

    /**
     * set msg CallBack , make receive msg can call back
     *
     * @param handle  message handle
     * @param msgType CallBack msgType
     */
    private native void setNotifyMsgCallback(int handle, int msgType);

    /**
     * stop connect to server
     *
     * @param handle message handle
     */
    private native void stop(int handle);

    /**
     * check is connect to server
     *
     * @param handle handle
     * @return true for has connected
     */
    private native boolean isConnected(int handle);

    /**
     * 消息监听接口，用来解析接收到的消息
     */
    public interface AckMsgListener {
        /**
         * 簇服务消息解析
         *
         * @param msgCode  message msgType
         * @param jsonMsg message body
         * @return base msg
         */
        BaseMsg handleReceiveMsg(int msgCode, String jsonMsg);

        /**
         * 根据sno返回对应群聊消息 clientMsgId
         *
         * @param sno message sno
         * @return client message id
         */
        String findClientMsgIdForGroupChat(String sno);
    }

}
