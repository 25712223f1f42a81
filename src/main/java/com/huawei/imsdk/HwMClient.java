/*
 * Logs in to a messaging server over an ECSProxy connection, sends group chat and channel (RTM)
 * messages, queries history, and keeps the session alive with heartbeats and relogin. Requests go
 * out through mProxy.sendMessage. Every reply or push comes back through handleReceiveMsg, which
 * parses it by command code and updates shared state such as loginStatus, lastMessageId and
 * queryRtmMessageID. Connect and login steps are queued on ThreadManager's single thread, so they
 * run in queue order. Sends made during a login are cached and resent after it, or failed once
 * mWaitResendTime passes.
 */
package com.huawei.imsdk;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.huawei.imsdk.concurrent.ThreadManager;
import com.huawei.imsdk.concurrent.TimerUtil;
import com.huawei.imsdk.log.Logger;
import com.huawei.imsdk.msg.BaseMsg;
import com.huawei.imsdk.msg.chat.ChatNotify;
import com.huawei.imsdk.msg.chat.GroupChat;
import com.huawei.imsdk.msg.chat.GroupChatAck;
import com.huawei.imsdk.msg.data.ChatAtInfo;
import com.huawei.imsdk.msg.data.ChatInfo;
import com.huawei.imsdk.msg.data.ChatPrivateInfo;
import com.huawei.imsdk.msg.data.ChatSenderAppInfo;
import com.huawei.imsdk.msg.data.DeviceInfo;
import com.huawei.imsdk.msg.data.GroupInfo;
import com.huawei.imsdk.msg.data.RtmMessage;
import com.huawei.imsdk.msg.group.DisbandGroupAck;
import com.huawei.imsdk.msg.group.JoinMeetingGroupAck;
import com.huawei.imsdk.msg.group.LeaveGroupAck;
import com.huawei.imsdk.msg.login.UserHeartBeat;
import com.huawei.imsdk.msg.login.UserHeartBeatAck;
import com.huawei.imsdk.msg.login.UserKickoffNotify;
import com.huawei.imsdk.msg.login.UserLogin;
import com.huawei.imsdk.msg.login.UserLoginAck;
import com.huawei.imsdk.msg.login.UserLogout;
import com.huawei.imsdk.msg.login.UserLogoutAck;
import com.huawei.imsdk.msg.msg.QueryRoamingMsg;
import com.huawei.imsdk.msg.msg.QueryRoamingMsgAck;
import com.huawei.imsdk.msg.rtm.ChannelControlRTM;
import com.huawei.imsdk.msg.rtm.ChannelControlRTMAck;
import com.huawei.imsdk.msg.rtm.ChannelRTM;
import com.huawei.imsdk.msg.rtm.ChannelRTMAck;
import com.huawei.imsdk.msg.rtm.ChannelRtmRefreshNotify;
import com.huawei.imsdk.msg.rtm.QueryChannelRtmMessage;
import com.huawei.imsdk.msg.rtm.QueryChannelRtmMessageAck;
import com.huawei.imsdk.msg.rtm.ReportJoinedChannel;
import com.huawei.imsdk.msg.rtm.ReportJoinedChannelAck;
import com.huawei.imsdk.msg.rtm.RtmMessageNotify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client facade for the messaging server. It owns one ECSProxy, keeps login state in loginStatus,
 * caches outgoing messages while logged out, and routes channel (RTM) traffic separately from
 * group chat. loginStatus takes the HwMCommonDefines.LOGIN_STATE_ values; LOGIN_STATE_LOGIN is the
 * only one every send and query accepts, and LOGIN_STATE_LOGOUT is set on disconnect, logout and
 * kickoff.
 */
public class HwMClient implements ECSProxy.AckMsgListener {

    /**
     * Limit in bytes on a raw RTM payload: 32 * 1024 * 1024 = 33,554,432. hwMSendRtmRawMessage
     * fails a longer array with ERROR_RTM_RAW_SIZE_EXCEED_LIMIT, while an array of exactly this
     * length passes.
     */
    public static final int MAX_RTMMSG_LENGTH = 32 * 1024 * 1024;
    
    /**
     * Floor for hwMSetWaitResendTime. A requested time at or below 30,000 ms is not clamped to
     * this value; it is replaced by DEFAULT_WAIT_RESEND_TIME.
     */
    public static final int MIM_WAIT_RESEND_TIME = 30 * 1000;
    
    /**
     * Starting value of mWaitResendTime. It is how long cached sends wait for a login, counted
     * from the first message put in the cache, before all of them fail.
     */
    public static final int DEFAULT_WAIT_RESEND_TIME = 60 * 1000;
    
    public static final String KEY_SENDER_NAME = "KEY_SENDER_NAME";
    
    public static final String KEY_SENDER_NATIVE_NAME = "KEY_SENDER_NATIVE_NAME";

    /**
     * Created lazily by getInstance under the class lock. The constructor is public, so other
     * instances can also exist, each with its own ECSProxy.
     */
    private static HwMClient instance;

    /**
     * Set only when hwMInit succeeds. Used for network checks, for the fallback certificate
     * directory, and for registering and unregistering the network receiver.
     */
    private Context ctx;

    /**
     * Created in the constructor with this object as its ack listener. Each message the proxy
     * receives is therefore parsed by handleReceiveMsg, and client ids are looked up through
     * findClientMsgIdForGroupChat.
     */
    private ECSProxy mProxy;

    /**
     * Maps a command code to the class its JSON is parsed into. Rebuilt by each successful
     * hwMInit. A code missing here makes handleReceiveMsg log it and return null.
     */
    private HashMap<Integer, Class> clazzMap = new HashMap<Integer, Class>();

    /**
     * True while a check heartbeat is outstanding, so repeated heartbeat failures start at most
     * one sendCheckHeartBeat at a time. Cleared when the check ends either way, and by disconnect
     * and logout.
     */
    private boolean checkHeartBeat = false;
    
    /**
     * Timer thread of the periodic heartbeat. startHeartBeatTimer stops any old one before
     * creating a new one, and stopHeartBeatTimer cancels it and sets the field to null.
     */
    private Timer heartBeatTimer;

    /**
     * Set by the first successful login with auto reconnect on API 24 or later, and kept until
     * hwMDisConnect unregisters it. While it exists, a connection lost with no network waits for
     * the receiver instead of calling onReLoginFail.
     */
    private HwMNetBroadcastReceiver receiver;

    /**
     * Copy of the server address, port and certificate path from the last hwMLoginMsgServer that
     * passed validation. Null means no such login yet; hwMReLogin, hwMPrivateReLogin,
     * refreshLoginToken and refreshSniServiceName all check for it.
     */
    private HwMServerInfo mServerInfo;
    /**
     * Starts as an empty object and is replaced by a copy of the login info in hwMLoginMsgServer
     * and again in hwMLogin. Supplies account, app id, device type and token for outgoing messages
     * and for relogin.
     */
    private HwMUserInfo mUserInfo = new HwMUserInfo();
    
    /**
     * Receives login results, relogin results, incoming messages and query failures. Replaced by
     * hwMLoginMsgServer and by setLoginCallBack. The relogin listener reads this field at call
     * time, so a replacement takes effect there at once.
     */
    private HwMLoginCallBack mLoginCallBack;
    
    private int loginStatus = HwMCommonDefines.LOGIN_STATE_INIT;

    /**
     * True until the network receiver has delivered one callback. That first callback only clears
     * the flag and starts no relogin. Set back to true when the receiver is unregistered.
     */
    private boolean isFirstNetChange = true;
    /**
     * Non-null while a 5-second delayed relogin is pending. createNetDelayTimer starts no second
     * one meanwhile, and the task sets the field back to null when it runs.
     */
    private Timer netDelayTimer;
    
    /**
     * Group from the last successful JoinMeetingGroupAck, cleared by a successful leave or disband
     * ack. Sends and queries given a groupId of 0 or less use its groupId when it is set.
     */
    private GroupInfo meetingGroupInfo;
    
    /**
     * Highest message id seen from acks, pushes and queries. It is only ever raised, except that
     * clearAllMessage resets it to 0. Passed to onReLoginSuccess.
     */
    private long lastMessageId = 0;
    /**
     * Cursor for refresh-notify queries: the startMsgId of the next range. queryRtmMsgProxy moves
     * it to the range end once a request is sent. A successful QueryChannelRtmMessageAck moves it
     * to maxMsgId + 1.
     */
    private long queryRtmMessageID = 0;
    /**
     * Maps the sno of a refresh-notify query to the cursor value it had before that query moved
     * it, so a failure can put the cursor back. An entry is removed when its query succeeds or
     * fails.
     */
    private ConcurrentHashMap<String, Long> cacheQueryRtmMessageID = new ConcurrentHashMap<String, Long>();
    
    /**
     * When true, a successful login registers the network receiver. A connection lost with no
     * network then waits for that receiver.
     */
    private boolean mAutoReconnect = false;
    /**
     * Retries left for the current relogin. Each failed reconnect or relogin decrements it after a
     * 1-second pause, and at 0 the failure is reported. The value -1 never counts down, so retries
     * go on without limit.
     */
    private int reTryTimes = 10;
    /**
     * Configured retry count from hwMInit. reTryTimes is set back to it by hwMReLogin, by a login
     * ack with result 0, and by an invalid-token failure.
     */
    private int totReTryTimes = reTryTimes; 
    
    private final String TAG = HwMClient.class.toString();
    /**
     * Name put in outgoing messages as both sender name and native name. A login with an empty
     * display name keeps the previous value. modifyDisplayName also sets it.
     */
    private String mDisplayName = "";
    
    /**
     * Messages waiting for a login, kept in send order. Guarded by mCacheLock, as are
     * mCacheSendTimer and isWaitLoginOverTime.
     */
    private List<HwMCacheMessageDataModel> mCacheChatMsgList = new ArrayList<HwMCacheMessageDataModel>();
    private final Object mCacheLock = new Object();
    /**
     * One-shot timer started by the first cached message. When it fires, all cached messages fail.
     * Null when no wait is running.
     */
    private TimerUtil mCacheSendTimer = null;
    /**
     * Set when the wait timer fires. While it is true, a send that would be cached fails at once.
     * Cleared by resendCacheMessage and clearAllMessage.
     */
    private boolean isWaitLoginOverTime = false;
    /**
     * Delay of the cache timer in ms. A change affects only a timer started afterwards.
     */
    private long mWaitResendTime = DEFAULT_WAIT_RESEND_TIME;
    
    /**
     * Timeout in ms used for channel history queries and for resending cached messages.
     */
    public static final int QUERY_RTM_MSG_TIMEOUT = 10 * 1000;
    public static final int MAX_RTM_QUERY_CHANNEL_MSG = 50; 
    private int iMaxQueryChannelRtmMsg =  MAX_RTM_QUERY_CHANNEL_MSG;
    /**
     * Maps a domain to its first resolved IP address. The connect uses the cached address when one
     * is present; otherwise it uses the configured address as given.
     */
    private ConcurrentHashMap<String, String> mHostHashMap = new ConcurrentHashMap<String, String>();
    /**
     * True while a background re-resolution is running, so resolveDomain does not start another.
     */
    private boolean isResolvingDomain = false;
    
    /**
     * Maps the string form of a positive send sno to the message's clientMsgId, until
     * findClientMsgIdForGroupChat takes the entry out.
     */
    private ConcurrentHashMap<String, String> mGroupChatSendMap = new ConcurrentHashMap<String, String>();
    
    /**
     * joinedChannelId holds the channel the server last acknowledged as joined, or 0 for none. It
     * decides whether sends and queries use the RTM path. Cleared by disconnect and logout. It is
     * kept across a relogin, which reports it again.
     */
    private ReportJoinedChannel activeChannelInfo = new ReportJoinedChannel();
    /**
     * Last report that was not acknowledged. While its joinedChannelId is non-zero and
     * isReportChannelInfoSuccess is false, each heartbeat tick sends it again.
     */
    private ReportJoinedChannel failedChannelInfo = new ReportJoinedChannel();
    /**
     * Set true only by a report ack. Set false by a failed report, by the start of a relogin, by
     * disconnect and by logout.
     */
    private boolean isReportChannelInfoSuccess;
    
    public static synchronized HwMClient getInstance() {
        if (instance == null) {
            instance = new HwMClient();
        }

        return instance;
    }

    /**
     * Only creates the proxy; nothing works until hwMInit succeeds.
     */
    public HwMClient() {
        mProxy = new ECSProxy();
        mProxy.setAckListener(this);
    }

    /**
     * Static, so logging can be set up before any instance exists or hwMInit runs.
     */
    public static void hwMInitLogger(int logLevel, String logPath) {
        ECSProxy.initLogger(logLevel, logPath);
    }
    
    /**
     * Returns the proxy's init result; when it is false, nothing here changes. On success it
     * stores the context and retry settings and rebuilds the parse table, so a second call
     * replaces them. Passing reTryTimes -1 makes relogin retry without limit.
     */
    public boolean hwMInit(Context ctx, int logLevel, String logPath, boolean autoReconnect, int reTryTimes) {
        boolean success = mProxy.init(ctx, logLevel, logPath);
        if (success) {            
            this.ctx = ctx;            
            this.reTryTimes = reTryTimes;
            mAutoReconnect = autoReconnect;
            totReTryTimes = reTryTimes;
            Logger.info(TAG, "hwMInit success,reTryTimes:" + reTryTimes + ",autoReconnect:"+(autoReconnect?"1":"0"));
            clazzMap.clear();
            clazzMap.put(UserLoginAck.MSGCODE, UserLoginAck.class);
            clazzMap.put(UserHeartBeatAck.MSGCODE, UserHeartBeatAck.class);
            clazzMap.put(UserLogoutAck.MSGCODE, UserLogoutAck.class);
            clazzMap.put(JoinMeetingGroupAck.MSGCODE, JoinMeetingGroupAck.class);
            clazzMap.put(LeaveGroupAck.MSGCODE, LeaveGroupAck.class);
            clazzMap.put(DisbandGroupAck.MSGCODE, DisbandGroupAck.class);
            clazzMap.put(GroupChatAck.MSGCODE, GroupChatAck.class);
            clazzMap.put(ChatNotify.MSGCODE, ChatNotify.class);
            clazzMap.put(UserKickoffNotify.MSGCODE, UserKickoffNotify.class);
            clazzMap.put(QueryRoamingMsgAck.MSGCODE, QueryRoamingMsgAck.class);
            clazzMap.put(RtmMessageNotify.MSGCODE, RtmMessageNotify.class);
            clazzMap.put(ChannelRtmRefreshNotify.MSGCODE, ChannelRtmRefreshNotify.class);
            clazzMap.put(ChannelControlRTMAck.MSGCODE, ChannelControlRTMAck.class);
            clazzMap.put(ChannelRTMAck.MSGCODE, ChannelRTMAck.class);
            clazzMap.put(ReportJoinedChannelAck.MSGCODE, ReportJoinedChannelAck.class);
            clazzMap.put(QueryChannelRtmMessageAck.MSGCODE, QueryChannelRtmMessageAck.class);
            
            // Marks the four codes the server pushes unasked. handleReceiveMsg dispatches these
            // itself and returns null. The other codes in clazzMap are answers to requests.
            mProxy.setNotifyCallback(ChatNotify.MSGCODE);
            mProxy.setNotifyCallback(UserKickoffNotify.MSGCODE);
            mProxy.setNotifyCallback(RtmMessageNotify.MSGCODE);
            mProxy.setNotifyCallback(ChannelRtmRefreshNotify.MSGCODE);

        } else {
            Logger.error(TAG, "hwMInit failed");
        }
        return success;
    }
    
    /**
     * hwMDisConnect only queues its work on the single thread, while unInit runs at once on the
     * caller's thread.
     */
    public void hwMDestroy() {
        this.hwMDisConnect();
        mProxy.unInit();
    }

    /**
     * The network, address and certificate steps run on the caller's thread, and their errors go
     * to loginCallBack before it is stored. The connect runs on the single thread. On connect
     * success, hwMLogin queues the UserLogin request, and the results arrive through
     * loginCallBack.
     */
    public void hwMLoginMsgServer(HwMServerInfo serverInfo, HwMUserInfo loginInfo, final long timeout, final HwMLoginCallBack loginCallBack) {
        int netWorkState = HwMCommonUtils.getNetWorkState(this.ctx);
        if (netWorkState == 0) {
            if (loginCallBack != null) {
                loginCallBack.onLoginError(HwMCommonDefines.ERROR_NETWORK_INVALID, "current network is invalid");
            }
            return;
        }

        if (serverInfo == null || TextUtils.isEmpty(serverInfo.getServerAddress())) {
            Logger.error(TAG, "server address can not be empty");
            if (loginCallBack != null) {
                loginCallBack.onLoginError(HwMCommonDefines.ERROR_PARAM_INVALID, "server address can not be empty");
            }
            return;
        }

        // With no certificate path given, the app's files directory is used and the bundled
        // certificate is copied there. A non-null directory without a trailing '/' gets one added.
        String certPath = serverInfo.getCertFilePath();
        if (TextUtils.isEmpty(certPath)) {
            certPath = HwMCommonUtils.getFileDirPath(this.ctx);
            HwMCommonUtils.copyAssetsCertFile(this.ctx, certPath);
            if (null != certPath && !certPath.endsWith("/")) {
                certPath = certPath + "/";
            }
        }

        this.mLoginCallBack = loginCallBack;
        
        // The stored copy keeps the caller's certificate path, which may be empty. The fallback
        // directory reaches only startProxy, through finalCertPath.
        this.mServerInfo = new HwMServerInfo(serverInfo.getServerAddress(), serverInfo.getPort(), serverInfo.getCertFilePath());

        this.mUserInfo = new HwMUserInfo(loginInfo);
        // An empty display name leaves mDisplayName unchanged, so a login with no name keeps the
        // earlier one.
        if (this.mUserInfo.getDisplayName().length() > 0) {
            this.mDisplayName = this.mUserInfo.getDisplayName();
        }

        final String finalCertPath = certPath;
        ThreadManager.getInstance().addToSingleThread(new Runnable() {
            @Override
            public void run() {
                // Set inside the task, so a relogin queued behind it on the same thread sees
                // CONNECTING and returns without reconnecting.
                loginStatus = HwMCommonDefines.LOGIN_STATE_CONNECTING;
                // The first call for a domain resolves it here and blocks this task. Later calls
                // keep the cached address for this connect and refresh it in the background for
                // the next one.
                resolveDomain(serverInfo.getServerAddress());
                // An open connection is closed first, so the new login does not run on the old
                // socket.
                if (mProxy.isProxyConnected()) {
                    Logger.warn(TAG, "[login]:current socket is connected, close it");
                    mProxy.stopProxy();
                }
                
                String ipAddress = serverInfo.getServerAddress();
                if (mHostHashMap.containsKey(ipAddress)) {
                    ipAddress = mHostHashMap.get(ipAddress);
                }
                Logger.debug(TAG, "current server ip:" + ipAddress);
                mProxy.startProxy(ctx, ipAddress, String.valueOf(serverInfo.getPort()), finalCertPath, serverInfo.getSniServerName(), timeout,
                new HwMListener() {

                    @Override
                    public void onConnectSuccess() {
                        // Uses the caller's loginInfo, not mUserInfo; hwMLogin makes its own copy
                        // and stores it.
                        loginStatus = HwMCommonDefines.LOGIN_STATE_CONNECTED;
                        Logger.info(TAG, "onConnectSuccess in");
                        hwMLogin(loginInfo, timeout);
                    }

                    @Override
                    public void onConnectError(int errid, String desc) {
                        // The outcome depends on the status. A connection lost after login goes
                        // back to INIT and then either waits for the network receiver, reports
                        // onReLoginFail, or relogs in after 50 ms if the network is up. During a
                        // reconnect it returns without a callback. Anything else is a failed first
                        // connect and is reported through onLoginError.
                        int netstatus = HwMCommonUtils.getNetWorkState(ctx);
                        Logger.info(TAG, "onConnectError in,current net status:" + netstatus);
                        if (loginStatus == HwMCommonDefines.LOGIN_STATE_LOGIN) {
                            loginStatus = HwMCommonDefines.LOGIN_STATE_INIT;
                            if (netstatus == 0) {
                                if (receiver != null && mAutoReconnect) {
                                    Logger.info(TAG, "network is error,wait network restore");
                                } else {
                                    if (loginCallBack != null) {
                                        loginCallBack.onReLoginFail(errid, desc);
                                    }
                                }
                            } else {
                                hwMDelayRelogin(50);
                            }
                            return;
                        }
                        
                        if (loginStatus == HwMCommonDefines.LOGIN_STATE_RECONNECTING) {
                            Logger.warn(TAG, "current login status is reconnecting,no need call onReLoginFail");
                            return;
                        }

                        loginStatus = HwMCommonDefines.LOGIN_STATE_INIT;
                        if (null != loginCallBack) {
                            loginCallBack.onLoginError(errid, desc);
                        }
                    }

                    @Override
                    public void onReceiveTextMessage(ChatInfo chatInfo) {
                        if (null != loginCallBack) {
                            loginCallBack.onReceiveTextMessage(chatInfo);
                        }
                    }
                    
                    @Override
                    public void onReceiveKickoutNotify(DeviceInfo operateDevice,long time, int kickoutCase) {
                        if (null != loginCallBack) {
                            loginCallBack.onReceiveKickoutNotify(operateDevice,time,kickoutCase);
                        }
                    }
                    
                    // Empty: the refresh notify itself is not passed on. The query that
                    // handleReceiveMsg starts for it delivers the messages through
                    // onReceiveRtmMessage.
                    @Override
                    public void onReceiveRtmNotify(ChannelRtmRefreshNotify rtmNotifyMsg) {
                    }

                    @Override
                    public void onReceiveRtmMessage(QueryChannelRtmMessageAck rtmMsgack) {
                        if (null != loginCallBack) {
                            loginCallBack.onReceiveRtmMessage(rtmMsgack);
                        }
                    }
                });
                Logger.info(TAG, "exec starProxy finish");
            }
        });
    }

    public void setLoginCallBack(HwMLoginCallBack callBack) {
        this.mLoginCallBack = callBack;
    }
    
    /**
     * Both steps are queued on the single thread in this order, so the logout message is sent, if
     * logged in, before the proxy stops. No caller callback is given.
     */
    public void hwMLogoutMsgServer() {
        Logger.info(TAG, "Logout Msg Server");
        hwMLogout(5000, null);
        hwMDisConnect();
    }

    /**
     * Returns the request's sno as a string, or "-1" after reporting a failure. A joined channel
     * is queried with QueryChannelRtmMessage; anything else uses QueryRoamingMsg.
     */
    public String hwMQueryHistoryMessages(long groupId, long msgId, int count, int queryDirection,
                                            long timeout, final HwMResultCallback<QueryRoamingMsgAck> callback) {
        String snoStr = "-1";
        if (this.loginStatus != HwMCommonDefines.LOGIN_STATE_LOGIN) {
            Logger.error(TAG, "login first");
            if (null != callback) {
                callback.onFailure(snoStr, HwMCommonDefines.ERROR_NOT_LOGIN, "query history messages，need login first");
            }
            return snoStr;
        }
        
        // Accepted counts run from 1 to 200 inclusive. Zero, negative counts and counts of 201 or
        // more fail with ERROR_PARAM_INVALID.
        if (count <= 0 || count > 200) {
            Logger.error(TAG, "query count must larger than 0 and less than 200");
            if (null != callback) {
                callback.onFailure(snoStr, HwMCommonDefines.ERROR_PARAM_INVALID, "query history messages's count must larger than 0 and less than 200");
            }
            return snoStr;
        }

        QueryRoamingMsg queryRoamingMsg = new QueryRoamingMsg();
        if (groupId <= 0 && this.meetingGroupInfo != null) {
        	queryRoamingMsg.groupId = this.meetingGroupInfo.groupId;
        } else {
        	queryRoamingMsg.groupId = groupId;
        }
        
        // Tested with the groupId as passed, not the resolved queryRoamingMsg.groupId. A call with
        // 0 therefore goes to the roaming query even when the meeting group is the joined channel.
        if (!isJoinedChannel(groupId)) {
	        queryRoamingMsg.msgId = msgId;
	        queryRoamingMsg.msgCount = count;
	        queryRoamingMsg.queryDirection = (byte) queryDirection;
	        
	        String jsonStr = new Gson().toJson(queryRoamingMsg);
	        // The callback is told "-1" on a send failure, but the caller still receives the
	        // proxy's raw sno as a string.
	        long sno = mProxy.sendMessage(jsonStr, QueryRoamingMsg.MSGCODE, timeout, callback);
	        if (sno <= 0 && null != callback) {
	            callback.onFailure("-1", HwMCommonDefines.ERROR_NETWORK_INVALID, "query history messages send failed");
	        }
	        return String.valueOf(sno);
        }else{
        	Logger.info(TAG, "RTM hwMQueryHistoryMessages groupId :" + groupId);
        	String strNo = HwMCommonUtils.generateSendMessageId(mUserInfo.getUserAccount());
        	// For queryDirection 0 on the joined channel, no request is sent. The callback gets an
        	// empty QueryRoamingMsgAck at once, and the locally generated id from
        	// generateSendMessageId is returned.
        	if ( queryDirection == 0)
        	{
        		if ( null != callback )
        		{
        			callback.onSuccess(strNo, new QueryRoamingMsgAck());
        		}
        		return strNo;
        	}
        	// Results of the channel query do not reach the caller's callback. Messages go to the
        	// proxy's HwMListener through onReceiveRtmMessage, and only failures are forwarded to
        	// the caller. A success with no messages produces no callback at all.
        	HwMResultCallback<QueryChannelRtmMessageAck> rtmCallback = new HwMResultCallback<QueryChannelRtmMessageAck>() {
				@Override
				public void onSuccess(String sno, final QueryChannelRtmMessageAck queryChannelRtmMsgAck) {
				
		            Logger.debug(TAG,"QueryChannelRtmMessage " + sno + " handle successfully, get " + 
		            		queryChannelRtmMsgAck.msgTotlCount + " messages, maxMsgID="
		            		+ queryChannelRtmMsgAck.maxMsgId + ", minMsgID=" + queryChannelRtmMsgAck.minMsgId);
		            
		            if (queryChannelRtmMsgAck.rtmMessages != null && queryChannelRtmMsgAck.rtmMessages.size() > 0) {
		            	ThreadManager.getInstance().addMessageThread(new Runnable() {
		                    @Override
		                    public void run() {
		                    	// Runs on the message thread and raises lastMessageId before the
		                    	// listener sees the batch.
		                    	if (queryChannelRtmMsgAck.maxMsgId > lastMessageId) {
		                			lastMessageId = queryChannelRtmMsgAck.maxMsgId;
		                		}
		                    	
				                HwMListener listener = mProxy.getHwMListener();
								if (listener != null) {
									listener.onReceiveRtmMessage(queryChannelRtmMsgAck);
								
								}
		                    }
		                });
		            }
				}

				@Override
				public void onFailure(String sno, int errid, String desc) {

					if (callback != null){
						callback.onFailure(sno, errid, desc);
					}
					
					Logger.error(TAG,"Query RTM history messages failed, sno:" +  sno + ",error:" + errid + "," + desc);
				}
        	};
        	// Starts just after the given id: for example, msgId 500 queries from 501 with
        	// endMsgId 0. The return value is that query's sno.
        	return hwMQueryChannelRtmMessage(queryRoamingMsg.groupId, msgId + 1, 0, QUERY_RTM_MSG_TIMEOUT, rtmCallback);
        }
    }

    /**
     * Returns the sno string, or "-1" after calling callback.onFailure synchronously when there is
     * no login, an id is negative, or no usable group exists. queryRtmMsgProxy relies on both that
     * synchronous failure and the "-1" return.
     */
    public String hwMQueryChannelRtmMessage(long groupId, long startMsgId, long endMsgId, long timeout, final HwMResultCallback<QueryChannelRtmMessageAck> callback) {
    	String snoStr = "-1";
        if (this.loginStatus != HwMCommonDefines.LOGIN_STATE_LOGIN) {
            Logger.error(TAG, "login first");
            if (null != callback) {
                callback.onFailure(snoStr, HwMCommonDefines.ERROR_NOT_LOGIN, "query channel messages，need login first");
            }
            return snoStr;
        }
        if(startMsgId < 0 || endMsgId < 0){
        	Logger.error(TAG, "hwMQueryChannelRtmMessage startMsgId or endMsgId cannot be negative.");
            if (null != callback) {
                callback.onFailure(snoStr, HwMCommonDefines.ERROR_PARAM_INVALID, "hwMQueryChannelRtmMessage startMsgId or endMsgId cannot be negative.");
            }
            return snoStr;
        }
        
        // A groupId of 0 or less is accepted only when the meeting group's id can be used instead.
        if (groupId <= 0 && meetingGroupInfo == null) {
        	Logger.error(TAG, "hwMQueryChannelRtmMessage groupId is invalid.");
        	if ( null != callback ) {
        		callback.onFailure(snoStr, HwMCommonDefines.ERROR_PARAM_INVALID, "hwMQueryChannelRtmMessage groupId is invalid.");
        	}
        	
        	return snoStr;
        }
        
        Logger.debug(TAG, "QueryChannelRtmMessage startMsgId=" + startMsgId + ", endMsgId=" + endMsgId);
        QueryChannelRtmMessage queryChannelRtmMsg = new QueryChannelRtmMessage();
        if (groupId <= 0 && this.meetingGroupInfo != null) {
        	queryChannelRtmMsg.channelId = this.meetingGroupInfo.groupId;
        } else {
        	queryChannelRtmMsg.channelId = groupId;
        }
        
        queryChannelRtmMsg.startMsgId = startMsgId;
        queryChannelRtmMsg.endMsgId = endMsgId;

        String jsonStr = new Gson().toJson(queryChannelRtmMsg);
        // The failure is reported with "-1", but the raw sno is still returned.
        long sno = mProxy.sendMessage(jsonStr, QueryChannelRtmMessage.MSGCODE, timeout, callback);
        if ( sno  <= 0 && null != callback ) 
        {
            callback.onFailure("-1", HwMCommonDefines.ERROR_NETWORK_INVALID, "query history messages send failed");
        }
        
        return String.valueOf(sno);

    }

    /**
     * The three public senders differ only in the content type passed to sendMessage. For emoji
     * and meme, the string is a URL.
     */
    public ChatMessageDataModel hwMSendTxtMessage(long groupId, String msgContent, long timeout, boolean isP2P, List<String> targetAccounts, HwMResultCallback<GroupChatAck> callback) {
    	return sendMessage(groupId, msgContent, HwMCommonDefines.RTM_MSG_CONTENT_TYPE_TXT, timeout, isP2P, targetAccounts, callback);
    }
    
    public ChatMessageDataModel hwMSendEmoji(long groupId, String emojiUrl, long timeout, boolean isP2P, List<String> targetAccounts, HwMResultCallback<GroupChatAck> callback) {
    	return sendMessage(groupId, emojiUrl, HwMCommonDefines.RTM_MSG_CONTENT_TYPE_EMOJI, timeout, isP2P, targetAccounts, callback);
    }
    
    public ChatMessageDataModel hwMSendMeme(long groupId, String emojiUrl, long timeout, boolean isP2P, List<String> targetAccounts, HwMResultCallback<GroupChatAck> callback) {
    	return sendMessage(groupId, emojiUrl, HwMCommonDefines.RTM_MSG_CONTENT_TYPE_MEME, timeout, isP2P, targetAccounts, callback);
    }
    
    /**
     * Returns a ChatMessageDataModel on both paths. On the channel path it is built from the RTM
     * data by rtmMsgDataToChatMsgData.
     */
    private ChatMessageDataModel sendMessage(long groupId, String msgContent, byte contentType, long timeout, boolean isP2P, List<String> targetAccounts, HwMResultCallback<GroupChatAck> callback) {
        // groupId is compared as passed, before any fallback to meetingGroupInfo. Only a joined
        // channel takes the RTM path; with none joined, a call with 0 goes to the meeting group.
        if (!isJoinedChannel(groupId)) {
        	Logger.debug(TAG, "hwMSendTxtMessage groupId :" + groupId);
        	return this.hwMSendGroupTxtMessage(groupId, msgContent, contentType, timeout, isP2P, targetAccounts, callback);
        }else{
        	// Channel path: a channel message (msgType 1) sent with PULL delivery. For a private
        	// message the targets are joined with commas, so [a, b] gives "a,b"; targetAccounts
        	// must not be null when isP2P is true.
        	RtmMessage rtmMsg = new RtmMessage();
        	rtmMsg.msgType = 1;
        	if (groupId <= 0 && this.meetingGroupInfo != null) {
            	rtmMsg.channelId = this.meetingGroupInfo.groupId;
            } else {
            	rtmMsg.channelId = groupId;
            }
        	rtmMsg.contentType = contentType;
        	rtmMsg.textContent = msgContent;
        	rtmMsg.messageOptions.put(HwMCommonDefines.KEY_IS_PRIVATE_MSG,  isP2P ? "1" : "0");
        	if (isP2P) {            		
        		rtmMsg.messageOptions.put(HwMCommonDefines.KEY_PRIVATE_ACCOUNTS,  TextUtils.join(",", targetAccounts));
        	}
        	
        	// If hwMPrivateSendRtmMessage's checks fail, the failure goes through callback and the
        	// returned model keeps sno "-1".
        	RtmMessageDataModel rtmMsgData = this.hwMPrivateSendRtmMessage(rtmMsg, timeout, HwMCommonDefines.RTM_MSG_LEVEL_PULL, callback);
        	return rtmMsgDataToChatMsgData(rtmMsgData, isP2P, targetAccounts);
        }
    }
    
    /**
     * Whether groupId is the channel this client has joined. With none joined (0) it is false for
     * every id, group 0 included, so such sends, resends and history queries use group chat.
     */
    private boolean isJoinedChannel(long groupId) {
        return activeChannelInfo.joinedChannelId != 0 && activeChannelInfo.joinedChannelId == groupId;
    }
    
    /**
     * Builds the group-chat view of an RTM message for the caller. Both send times are the time of
     * this conversion, not a server time. msgExt is set only when the options carry a device type:
     * "2", for example, gives {"senderDeviceType":2}.
     */
    private ChatMessageDataModel rtmMsgDataToChatMsgData(RtmMessageDataModel rtmMsgData, boolean isP2P, List<String> targetAccounts) {
    	ChatMessageDataModel chatMsgData = new ChatMessageDataModel();
    	chatMsgData.setSno(rtmMsgData.getSno());
    	GroupChat groupChat = new GroupChat();
        groupChat.clientMsgId = rtmMsgData.getClientMsgId();

        groupChat.chatInfo = new ChatInfo();
        groupChat.chatInfo.userAccount = mUserInfo.getUserAccount();
        groupChat.chatInfo.chatType = rtmMsgData.getRtmMessage().msgType;
        groupChat.chatInfo.groupId = rtmMsgData.getRtmMessage().channelId;
        groupChat.chatInfo.chatContentType = rtmMsgData.getRtmMessage().contentType;
        groupChat.chatInfo.appId = mUserInfo.getApplicationId();
        groupChat.chatInfo.clientSendTime = System.currentTimeMillis();
        groupChat.chatInfo.content = rtmMsgData.getRtmMessage().textContent;
        groupChat.chatInfo.senderName = mDisplayName;
        groupChat.chatInfo.senderNativeName = mDisplayName;
        
        if (isP2P) {
        	groupChat.chatInfo.isPrivateChat = 1;
        	groupChat.chatInfo.chatPrivateInfo = new ChatPrivateInfo();
        	// A copy, so later changes to the caller's list do not alter the returned model.
        	groupChat.chatInfo.chatPrivateInfo.PrivateAccounts = new ArrayList<String>(targetAccounts);
        }
        
        if (rtmMsgData.getRtmMessage().messageOptions.get(HwMCommonDefines.KEY_SEND_DEVICE_TYPE) != null) {
        	groupChat.chatInfo.msgExt = "{\"senderDeviceType\":" + rtmMsgData.getRtmMessage().messageOptions.get(HwMCommonDefines.KEY_SEND_DEVICE_TYPE) + "}";
        }
        
        groupChat.chatInfo.isMeetingMsg = 1;
        groupChat.isOnlyPc = 0;
        groupChat.clientSendTime = System.currentTimeMillis();
        chatMsgData.setGroupChat(groupChat);
        return chatMsgData;
    }

    /**
     * Builds a GroupChat with a new clientMsgId and XML-wrapped content, then caches it or sends
     * it. An sno of -1 caches it for after login, 0 fails it at once with ERROR_NOT_LOGIN, and a
     * positive sno is recorded for findClientMsgIdForGroupChat.
     */
    private ChatMessageDataModel hwMSendGroupTxtMessage(long groupId, String msgContent, byte contentType, long timeout, boolean isP2P, List<String> targetAccounts, HwMResultCallback<GroupChatAck> callback) {
        Logger.debug("send msg:" + msgContent);

        ChatMessageDataModel chatMessageDataModel = new ChatMessageDataModel();

        GroupChat groupChat = new GroupChat();

        ChatInfo chatInfo = new ChatInfo();
        chatInfo.userAccount = this.mUserInfo.getUserAccount();
        chatInfo.chatType = 1;
        if (groupId <= 0 && this.meetingGroupInfo != null) {
        	chatInfo.groupId = this.meetingGroupInfo.groupId;
        } else {
        	chatInfo.groupId = groupId;
        }
        
        chatInfo.chatContentType = contentType;
        chatInfo.appId = this.mUserInfo.getApplicationId();
        chatInfo.clientSendTime = System.currentTimeMillis();
        chatInfo.content = composeIdeoContent(msgContent);
        chatInfo.senderName = mDisplayName;
        chatInfo.senderNativeName = mDisplayName;
       
        if (isP2P) {
        	chatInfo.isPrivateChat = 1;        	
        	chatInfo.chatPrivateInfo = new ChatPrivateInfo();
        	// Collections.copy needs a destination at least as long as the source, so a list of
        	// targetAccounts.size() nulls is built for it to overwrite. The result holds the same
        	// accounts in the same order.
        	ArrayList<String> tmpArrayList = new ArrayList<String>(Arrays.asList(new String[targetAccounts.size()]));
        	Collections.copy(tmpArrayList, targetAccounts);
        	chatInfo.chatPrivateInfo.PrivateAccounts = tmpArrayList;
        }
        
       
        chatInfo.isMeetingMsg = 1;

        groupChat.chatInfo = chatInfo;
        groupChat.clientMsgId = HwMCommonUtils.generateSendMessageId(this.mUserInfo.getUserAccount());
        groupChat.isOnlyPc = 0;
        groupChat.clientSendTime = System.currentTimeMillis();
        chatInfo.msgExt = "{\"senderDeviceType\":" + this.mUserInfo.getDeviceType() + "}";
        chatMessageDataModel.setGroupChat(groupChat);
        chatMessageDataModel.setClientMsgId(groupChat.clientMsgId);
        
        // Every state except LOGIN and LOGOUT counts as a login in progress, so the message is
        // cached. After a logout, the send goes to the proxy as usual.
        if (this.loginStatus != HwMCommonDefines.LOGIN_STATE_LOGIN && this.loginStatus != HwMCommonDefines.LOGIN_STATE_LOGOUT) {
            Logger.error(TAG, "wait for relogin");
            HwMCacheMessageDataModel cacheMessageDataModel = new HwMCacheMessageDataModel(chatMessageDataModel, callback);
            insertMessageToCacheList(cacheMessageDataModel);
            return chatMessageDataModel;
        }

        String jsonStr = new GsonBuilder().disableHtmlEscaping().create().toJson(groupChat);
        
        long sno = mProxy.sendMessage(jsonStr, GroupChat.MSGCODE, timeout, callback);
        chatMessageDataModel.setSno(String.valueOf(sno));
        if ( sno == -1) {
            Logger.error(TAG, "send return sno -1,wait for relogin");
            HwMCacheMessageDataModel cacheMessageDataModel = new HwMCacheMessageDataModel(chatMessageDataModel, callback);
            insertMessageToCacheList(cacheMessageDataModel);
        }else if (sno == 0) {
            Logger.error(TAG, "send return sno 0, handle is error");
            if (null != callback) {
                callback.onFailure("0", HwMCommonDefines.ERROR_NOT_LOGIN, "handle is error");
            }
        }else {
        	// Only messages actually sent are mapped here; cached ones get their entry in
        	// sendCacheMessage.
        	this.mGroupChatSendMap.put(String.valueOf(sno), groupChat.clientMsgId);
        }
        return chatMessageDataModel;
    }
    
    /**
     * Examples: 30000 becomes 60000, while 45000 is kept. The new value affects only a cache timer
     * started after the call.
     */
    public void hwMSetWaitResendTime(long waitResendTime) {
        if (waitResendTime <= MIM_WAIT_RESEND_TIME) {
            Logger.warn(TAG, "setmWaitResendTime time is to small, reset to "+MIM_WAIT_RESEND_TIME/1000+" second");
            mWaitResendTime = DEFAULT_WAIT_RESEND_TIME;
        } else {
            mWaitResendTime = waitResendTime;
        }
    }
    
    /**
     * Returns the sno string or "-1". A channelID of 0 or less returns "-1" without calling
     * callback. Without a login the report fails and is kept as failedChannelInfo. A join takes
     * effect for sends only in newCallback.onSuccess, once the server accepts it.
     */
    public String hwMReportChannelInfo(final long channelID, long timeout, final ChannelAction action,
            final HwMResultCallback<ReportJoinedChannelAck> callback) {
    	Logger.debug(TAG, "ReportSelfChannelInfo channelID = " + channelID + ", action = " + action);
    	if (channelID <= 0) {
    		Logger.error(TAG, "ReportSelfChannelInfo invalid param");
    		return "-1";
    	}
    	
    	final ReportJoinedChannel reportJoinedChannel = new ReportJoinedChannel();
    	reportJoinedChannel.joinedChannelId = channelID;
    	reportJoinedChannel.action = action.getId();
    	if (this.loginStatus != HwMCommonDefines.LOGIN_STATE_LOGIN) {
    		Logger.error(TAG, "ReportSelfChannelInfo failed, login first");
    		if (null != callback) {
                callback.onFailure("-1", HwMCommonDefines.ERROR_NOT_LOGIN, "ReportSelfChannelInfo failed，need login first");
            }
    		isReportChannelInfoSuccess = false;
    		failedChannelInfo = reportJoinedChannel;
    		return "-1";
    	}
     	
    	HwMResultCallback<ReportJoinedChannelAck> newCallback = new HwMResultCallback<ReportJoinedChannelAck>() {
    		@Override
    		public void onSuccess(String sno, ReportJoinedChannelAck reportAck) {
    			// JOIN_CHANNEL records the channel. Every other action clears it to 0, which sends
    			// and queries back to group chat. Either way, the pending retry is cleared by
    			// zeroing failedChannelInfo's id.
    			if (action == ChannelAction.JOIN_CHANNEL) {
    				activeChannelInfo.joinedChannelId = reportJoinedChannel.joinedChannelId;
    			}else{
    				activeChannelInfo.joinedChannelId = 0;
    			}
    			isReportChannelInfoSuccess = true;
    			failedChannelInfo.joinedChannelId = 0;
    			if(null != callback) {
    				callback.onSuccess(sno, reportAck);
    			}
    		}

    		@Override
    		public void onFailure(String sno, int errid, String desc) {
    			
    			Logger.error(TAG, "Report ChannelInfo failed try later," + "sno:" + sno + " error:" + errid + "," + desc);
    			isReportChannelInfoSuccess = false;
    			// Replaced by reference with this report, so the next heartbeat tick repeats
    			// exactly this channel and action.
    			failedChannelInfo = reportJoinedChannel;
    			
    			if(null != callback) {
    				callback.onFailure(sno, errid, desc);
    			}
    		}	
    	};
    	
        // activeChannelInfo is used here only as the source of the report's message code.
        long sno = mProxy.sendMessage(new Gson().toJson(reportJoinedChannel), this.activeChannelInfo.getMsgCode(), timeout, newCallback);
        // A send failure goes through newCallback too, so the heartbeat repeats the report.
        if ( sno <= 0 ) {
            newCallback.onFailure("-1", HwMCommonDefines.ERROR_NETWORK_INVALID, "reportChannelInfo send failed");
        }
        return String.valueOf(sno);
    }
    
    /**
     * Checks run before any message is built. A missing group with no meeting group, or a null
     * array, fails with ERROR_RTM_ILLEGAL_PARAM; an oversize array fails with
     * ERROR_RTM_RAW_SIZE_EXCEED_LIMIT. Both failures return a model whose msgCode is -1.
     */
    public RtmMessageDataModel hwMSendRtmRawMessage(long groupid, byte[] rawMessage, 
    		long timeout, boolean isP2P, List<String> targetAccounts, final HwMResultCallback<GroupChatAck> callback) {
    	if ( (groupid <= 0 && this.meetingGroupInfo == null) || rawMessage ==  null) {
    		Logger.error(TAG, "RawMessage param is illegal");
			RtmMessageDataModel rtmMsgData = new RtmMessageDataModel();
			rtmMsgData.setMsgCode(-1);
			if ( null != callback ){
				callback.onFailure("-1", HwMCommonDefines.ERROR_RTM_ILLEGAL_PARAM, "RawMessage param is illegal");
			}
			return rtmMsgData;
    	} else if ( rawMessage.length > MAX_RTMMSG_LENGTH ) {
    		Logger.error(TAG, "RawMessage length more than " + MAX_RTMMSG_LENGTH);
			RtmMessageDataModel rtmMsgData = new RtmMessageDataModel();
			rtmMsgData.setMsgCode(-1);
			if ( null != callback ) {	
				callback.onFailure("-1", HwMCommonDefines.ERROR_RTM_RAW_SIZE_EXCEED_LIMIT, "RawMessage length more than " + MAX_RTMMSG_LENGTH);
			}
			return rtmMsgData;
    	}
    	
    	RtmMessage rtmMsg = new RtmMessage();
    	rtmMsg.msgType = 1;
    	if (groupid <= 0 && this.meetingGroupInfo != null) {
    		rtmMsg.channelId = this.meetingGroupInfo.groupId;
    	} else {
    		rtmMsg.channelId = groupid;
    	}
    	rtmMsg.contentType = HwMCommonDefines.RTM_MSG_CONTENT_TYPE_BIN;
    	// The message holds its own copy, so the caller may change or reuse the array after the
    	// call.
    	rtmMsg.rawContent = Arrays.copyOf(rawMessage, rawMessage.length);
    	rtmMsg.messageOptions.put(HwMCommonDefines.KEY_IS_PRIVATE_MSG,  isP2P ? "1" : "0");
    	if (isP2P) {            		
    		rtmMsg.messageOptions.put(HwMCommonDefines.KEY_PRIVATE_ACCOUNTS,  TextUtils.join(",", targetAccounts));
    	}

    	// PUSH is passed, but the binary branch of hwMPrivateSendRtmMessage builds a
    	// ChannelControlRTM and sets no deliverMode on it.
    	return this.hwMPrivateSendRtmMessage(rtmMsg, timeout, HwMCommonDefines.RTM_MSG_LEVEL_PUSH, callback);
    }
    
    /**
     * PULL and PUSH differ only in the deliverMode set on a ChannelRTM. The caller's RtmMessage is
     * filled in and sent as the same object.
     */
    public RtmMessageDataModel hwMSendRtmMessage(RtmMessage msgContent, long timeout, final HwMResultCallback<GroupChatAck> callback) {
        return this.hwMPrivateSendRtmMessage(msgContent, timeout, HwMCommonDefines.RTM_MSG_LEVEL_PULL, callback);
    }
    
    public RtmMessageDataModel hwMPushRtmMessage(RtmMessage msgContent, long timeout, final HwMResultCallback<GroupChatAck> callback) {
        return this.hwMPrivateSendRtmMessage(msgContent, timeout, HwMCommonDefines.RTM_MSG_LEVEL_PUSH, callback);
    }
    
    /**
     * Checks run in order, and a later failing check overwrites the error of an earlier one:
     * msgType 0 on an unreported channel is reported as ERROR_RTM_CHANNEL_NOT_REPORT. On any
     * failure the model keeps sno "-1", and nothing is sent or cached.
     */
    private RtmMessageDataModel hwMPrivateSendRtmMessage(RtmMessage msgContent, long timeout, byte deliverMode, final HwMResultCallback<GroupChatAck> callback) {
        Logger.debug("send RTM msg groupid:" + msgContent.channelId);
        
        RtmMessageDataModel rtmMsgData = new RtmMessageDataModel(msgContent, "-1");
        int errorCode = 0;
        String strErrorMsg = "";
	    if (msgContent.msgType == 0) {
	    	Logger.error(TAG, "unsupport P2P msgType");
	    	errorCode = HwMCommonDefines.ERROR_MSGSERV_PARAM_INVALID;
	    	strErrorMsg = "unsupport P2P msgType";
	    }
	    
	    if (msgContent.msgType == 1 && msgContent.channelId <= 0) {
		    Logger.error(TAG, "RTM channel msg must have valid channel id");
		    errorCode = HwMCommonDefines.ERROR_MSGSERV_PARAM_INVALID;
		    strErrorMsg = "RTM channel msg must have valid channel id";
	    }
        
        
        // The channel must equal the one the server acknowledged as joined. With none joined (0),
        // every positive channel fails here.
        if ( activeChannelInfo.joinedChannelId != msgContent.channelId) {
        	Logger.error(TAG, "Send RTM channel msg must ReportJoinedChannel first");
        	errorCode = HwMCommonDefines.ERROR_RTM_CHANNEL_NOT_REPORT;
        	strErrorMsg = "Send RTM channel msg must ReportJoinedChannel first";
        }
        
        if (errorCode != 0) {
        	if (null != callback) {
                callback.onFailure("-1", errorCode, strErrorMsg);
            }
            
            return rtmMsgData;
        }
        
        // Sender, names and device type are filled in only where missing, on the caller's
        // RtmMessage object itself.
        if (TextUtils.isEmpty(msgContent.sender)) {
        	msgContent.sender = this.mUserInfo.getUserAccount();
        }
        
        if (TextUtils.isEmpty(msgContent.messageOptions.get(HwMCommonDefines.KEY_SENDER_NAME))) {
        	msgContent.messageOptions.put(HwMCommonDefines.KEY_SENDER_NAME, this.mDisplayName);
        	msgContent.messageOptions.put(HwMCommonDefines.KEY_SENDER_NATIVE_NAME, this.mDisplayName);
        }
        
        if (TextUtils.isEmpty(msgContent.messageOptions.get(HwMCommonDefines.KEY_SEND_DEVICE_TYPE))) {
        	msgContent.messageOptions.put(HwMCommonDefines.KEY_SEND_DEVICE_TYPE, String.valueOf(this.mUserInfo.getDeviceType()));
        }
        
        String jsonStr;
        // The content type picks the wire message. Text, meme and emoji go as a ChannelRTM with
        // enableHistoricalMessage 1, and binary goes as a ChannelControlRTM. Any other type fails
        // before anything is cached or sent.
        switch (msgContent.contentType) {
        case HwMCommonDefines.RTM_MSG_CONTENT_TYPE_TXT:
        case HwMCommonDefines.RTM_MSG_CONTENT_TYPE_MEME:
        case HwMCommonDefines.RTM_MSG_CONTENT_TYPE_EMOJI:
	        ChannelRTM channelRTM = new ChannelRTM();
	        channelRTM.clientMsgId = HwMCommonUtils.generateSendMessageId(this.mUserInfo.getUserAccount());
	        channelRTM.rtmMessage = msgContent;
	        channelRTM.enableHistoricalMessage = 1;
	        rtmMsgData.setMsgCode(channelRTM.getMsgCode());
	        rtmMsgData.setClientMsgId(channelRTM.clientMsgId);
	        channelRTM.deliverMode = deliverMode;
	        rtmMsgData.setDeliverMode(deliverMode);
	        jsonStr = new GsonBuilder().disableHtmlEscaping().create().toJson(channelRTM);
	        break;
	        
        case HwMCommonDefines.RTM_MSG_CONTENT_TYPE_BIN:
	        ChannelControlRTM channelCtlRTM = new ChannelControlRTM();
	        channelCtlRTM.clientMsgId = HwMCommonUtils.generateSendMessageId(this.mUserInfo.getUserAccount());
	        channelCtlRTM.rtmControlMessage = msgContent;
	        rtmMsgData.setMsgCode(channelCtlRTM.getMsgCode());
	        rtmMsgData.setClientMsgId(channelCtlRTM.clientMsgId);
	        // byte[] fields are written as base64 through ByteArrayToBase64TypeAdapter.
	        // handleReceiveMsg uses the same adapter to read RtmMessageNotify and
	        // QueryChannelRtmMessageAck.
	        jsonStr = new GsonBuilder().disableHtmlEscaping().
	        		registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter()).
	        		create().toJson(channelCtlRTM);
	        break;
        default:
        	Logger.error(TAG, "\"unsupport message contentType");
        	if (null != callback) {
        		callback.onFailure("-1", HwMCommonDefines.ERROR_MSGSERV_PARAM_INVALID, "unsupport message contentType");
        	}
	    	return rtmMsgData;
        }

        
        // Same cache rule as group chat. The cached model rebuilds its JSON with buildJson when
        // resent, so jsonStr is not kept.
        if (this.loginStatus != HwMCommonDefines.LOGIN_STATE_LOGIN && this.loginStatus != HwMCommonDefines.LOGIN_STATE_LOGOUT) {
            Logger.error(TAG, "wait for relogin");
            HwMCacheMessageDataModel cacheMessageDataModel = new HwMCacheMessageDataModel(rtmMsgData, callback);
            insertMessageToCacheList(cacheMessageDataModel);
            return rtmMsgData;
        }

        // An sno of -1 caches the message, 0 fails it, and a positive sno is mapped to the
        // clientMsgId for the ack.
        long sno = mProxy.sendMessage(jsonStr, rtmMsgData.getMsgCode(), timeout, callback);
        rtmMsgData.setSno(String.valueOf(sno));
        if (sno == -1) {
            Logger.error(TAG, "send Rtm message return sno -1, retry after reconnect");
            HwMCacheMessageDataModel cacheMessageDataModel = new HwMCacheMessageDataModel(rtmMsgData, callback);
            insertMessageToCacheList(cacheMessageDataModel);
        } else if (sno == 0) {
            Logger.error(TAG, "send return sno 0, handle is error");
            if (null != callback) {
                callback.onFailure("0", HwMCommonDefines.ERROR_NOT_LOGIN, "handle is error");
            }
        } else {
        	this.mGroupChatSendMap.put(String.valueOf(sno), rtmMsgData.getClientMsgId());
        }
        
        return rtmMsgData;
    }


    /**
     * A model without a clientMsgId is only logged, with no callback. The insert that finds no
     * timer starts the one-shot wait. When it fires, makeAllCacheSendMessageTimeout fails every
     * cached message and sets isWaitLoginOverTime, after which each new insert fails at once until
     * a login resends the cache.
     */
    private void insertMessageToCacheList(final HwMCacheMessageDataModel cacheMessageDataModel) {
        if (cacheMessageDataModel == null || cacheMessageDataModel.getChatMessageDataModel() == null || TextUtils.isEmpty(cacheMessageDataModel.getChatMessageDataModel().getClientMsgId())) {
            Logger.error(TAG, "insert message to cacheList failed,paramter is empty");
            return;
        }

        if (!isWaitLoginOverTime) {
            // The lock covers the null check too, since callers run on different threads.
            synchronized (mCacheLock) {
            if (mCacheSendTimer == null) {
                mCacheSendTimer = new TimerUtil("im_cache_resend_timer");
                
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // The timer thread only hands the work to a message thread, so the
                        // callbacks do not run on the timer thread.
                        ThreadManager.getInstance().addMessageThread(new Runnable() {
                            @Override
                            public void run() {
                                makeAllCacheSendMessageTimeout();
                            }
                        });
                    }
                };
                
                mCacheSendTimer.schedule(task, this.mWaitResendTime); 

	        }
            }
	        
	        // safeAddCacheMessage checks isWaitLoginOverTime again under the lock, so no message
	        // is added after the timer has emptied the list.
	        safeAddCacheMessage(cacheMessageDataModel);
        } else {
            Logger.error(TAG, "wait relogin timeout,return error!");
            // The failure arrives on a pool thread after about 100 ms, not on the caller's thread
            // during the send call.
            ThreadManager.getInstance().addToFixedThreadPool(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }

                    if (cacheMessageDataModel.getCallback() != null) {
                        cacheMessageDataModel.getCallback().onFailure(cacheMessageDataModel.getChatMessageDataModel().getClientMsgId(), HwMCommonDefines.ERROR_NOT_LOGIN, "send message failed,network is error or login status error");
                    }
                }
            });
        }
    }
    
    /**
     * The list is copied and emptied under the lock, and the callbacks run after the lock is
     * released, so a callback that sends again can take the lock. Such a send fails at once,
     * because isWaitLoginOverTime is now true.
     */
    private void makeAllCacheSendMessageTimeout() {
	    List<HwMCacheMessageDataModel> tempList = new ArrayList<HwMCacheMessageDataModel>();
	    Logger.info(TAG, "wait login status timeout,clear all cache send message:" + mCacheChatMsgList.size());
	    synchronized (mCacheLock) {
	        isWaitLoginOverTime = true;
	        tempList.addAll(mCacheChatMsgList);
	        mCacheChatMsgList.clear();
	
	        stopCacheSendTimer();
	    }
	    
	    for (HwMCacheMessageDataModel tmpCacheModel : tempList) {
	        if (tmpCacheModel.getCallback() != null) {
	            tmpCacheModel.getCallback().onFailure(tmpCacheModel.getChatMessageDataModel().getClientMsgId(), HwMCommonDefines.ERROR_REQUEST_TIMEOUT, "send message failed,timeout wait for login");
	        }
	    }
    }
    
    /**
     * Holds the lock across both checks and the add, so the wait timer cannot empty the list
     * between them.
     */
    private void safeAddCacheMessage(HwMCacheMessageDataModel cacheMessageDataModel) {
        synchronized (mCacheLock ) {
            if (TextUtils.isEmpty(cacheMessageDataModel.getChatMessageDataModel().getClientMsgId())) {
                Logger.error(TAG, "insert cacheMessageDataModel's clientMsgId is empty");
                return ;
            }
            
            if (!isWaitLoginOverTime){
            	mCacheChatMsgList.add(cacheMessageDataModel);
            }
        }
    }

    /**
     * Called on a pool thread after each login success. The flag is cleared even when the list is
     * empty, so new sends are cached again. Messages go out in cache order, 100 ms apart, each
     * with a 10-second timeout; with five messages, 400 ms of sleeping passes before the last
     * send.
     */
    private void resendCacheMessage() {
        List<HwMCacheMessageDataModel> tempList = new ArrayList<HwMCacheMessageDataModel>();
        synchronized (mCacheLock) {
            if (mCacheChatMsgList.size() > 0) {
                tempList.addAll(mCacheChatMsgList);
                mCacheChatMsgList.clear();

                stopCacheSendTimer();
            }

            isWaitLoginOverTime = false;
        }
        
        for (HwMCacheMessageDataModel tmpCacheModel : tempList) {
            sendCacheMessage(tmpCacheModel, QUERY_RTM_MSG_TIMEOUT);

            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }
  
    /**
     * Each caller here holds mCacheLock. Setting the field to null lets the next cached message
     * start a fresh timer.
     */
    private void stopCacheSendTimer() {
        if (mCacheSendTimer != null) {
            mCacheSendTimer.purge();
            mCacheSendTimer.cancel();
            mCacheSendTimer = null;
        }
    }
    
    /**
     * Resets both message ids and drops the cached messages without calling their callbacks.
     */
    public void clearAllMessage() {
    	clearLastMessageId();
        synchronized (mCacheLock) {
            if (mCacheChatMsgList.size() > 0) {
                mCacheChatMsgList.clear();
                stopCacheSendTimer();
            }

            isWaitLoginOverTime = false;
        }
    }
    
    /**
     * Resends as a non-private text message with the given clientMsgId.
     */
    @Deprecated
    public ChatMessageDataModel hwMReSendTxtMessage(long groupId, String msgContent, String clientMsgId, long timeout, final HwMResultCallback<GroupChatAck> callback) {
    	return hwMReSendMessage(groupId, msgContent, HwMCommonDefines.RTM_MSG_CONTENT_TYPE_TXT, clientMsgId, timeout, false, Collections.<String>emptyList(), callback);
    }
    
    public ChatMessageDataModel hwMReSendTxtMessageWithP2PParam(long groupId, String msgContent, String clientMsgId, 
    		boolean isP2P, List<String> targetAccounts, long timeout, final HwMResultCallback<GroupChatAck> callback) {
    	return hwMReSendMessage(groupId, msgContent, HwMCommonDefines.RTM_MSG_CONTENT_TYPE_TXT, clientMsgId, timeout, isP2P, targetAccounts, callback);
    }
    
    public ChatMessageDataModel hwMReSendEmoji(long groupId, String emojiUrl, String clientMsgId, boolean isP2P, List<String> targetAccounts, long timeout, final HwMResultCallback<GroupChatAck> callback) {
    	return hwMReSendMessage(groupId, emojiUrl, HwMCommonDefines.RTM_MSG_CONTENT_TYPE_EMOJI, clientMsgId, timeout, isP2P, targetAccounts, callback);
    }
    
    public ChatMessageDataModel hwMReSendMeme(long groupId, String emojiUrl, String clientMsgId, boolean isP2P, List<String> targetAccounts, long timeout, final HwMResultCallback<GroupChatAck> callback) {
    	return hwMReSendMessage(groupId, emojiUrl, HwMCommonDefines.RTM_MSG_CONTENT_TYPE_MEME, clientMsgId, timeout, isP2P, targetAccounts, callback);
    }
    
    /**
     * Reuses the caller's clientMsgId instead of generating one. The channel path builds the
     * ChannelRTM itself, skipping hwMPrivateSendRtmMessage's checks, and always overwrites sender,
     * names and device type. The returned view is built with isP2P false and no accounts, so it
     * carries no private-chat info even for a private resend.
     */
    private ChatMessageDataModel hwMReSendMessage(long groupId, String msgContent, byte contentType, 
    		String clientMsgId, long timeout, boolean isP2P, List<String> targetAccounts, 
    		final HwMResultCallback<GroupChatAck> callback) {

        if (!isJoinedChannel(groupId)) {
        	return hwMReSendGroupTxtMessage(groupId, msgContent, contentType, clientMsgId, timeout, isP2P, targetAccounts, callback);
        }else{
        	RtmMessage rtmMsg = new RtmMessage();
        	rtmMsg.msgType = 1;
        	rtmMsg.sender = this.mUserInfo.getUserAccount();
	    	
	    	rtmMsg.messageOptions.put(HwMCommonDefines.KEY_SENDER_NAME, this.mDisplayName);
	    	rtmMsg.messageOptions.put(HwMCommonDefines.KEY_SENDER_NATIVE_NAME, this.mDisplayName);
	    	rtmMsg.messageOptions.put(HwMCommonDefines.KEY_IS_PRIVATE_MSG,  isP2P ? "1" : "0");
        	if (isP2P) {            		
        		rtmMsg.messageOptions.put(HwMCommonDefines.KEY_PRIVATE_ACCOUNTS,  TextUtils.join(",", targetAccounts));
        	}
	    	rtmMsg.messageOptions.put(HwMCommonDefines.KEY_SEND_DEVICE_TYPE, String.valueOf(this.mUserInfo.getDeviceType()));
	    	
	    	if (groupId <= 0 && this.meetingGroupInfo != null) {
	        	rtmMsg.channelId = this.meetingGroupInfo.groupId;
	        } else {
	        	rtmMsg.channelId = groupId;
	        }
        	rtmMsg.contentType = contentType;
	    	
        	rtmMsg.textContent = msgContent;
        	RtmMessageDataModel rtmMsgData = new RtmMessageDataModel(rtmMsg, "-1");
        	
	        ChannelRTM channelRTM = new ChannelRTM();
	        channelRTM.clientMsgId = clientMsgId;
	        channelRTM.rtmMessage = rtmMsg;
	        channelRTM.enableHistoricalMessage = 1;
	        rtmMsgData.setMsgCode(channelRTM.getMsgCode());
	        rtmMsgData.setClientMsgId(channelRTM.clientMsgId);
	        String jsonStr = new GsonBuilder().disableHtmlEscaping().create().toJson(channelRTM);
	        // Cached under the caller's clientMsgId, which insertMessageToCacheList requires to be
	        // non-empty.
	        if (this.loginStatus != HwMCommonDefines.LOGIN_STATE_LOGIN && this.loginStatus != HwMCommonDefines.LOGIN_STATE_LOGOUT) {
	            Logger.error(TAG, "wait for relogin");
	            HwMCacheMessageDataModel cacheMessageDataModel = new HwMCacheMessageDataModel(rtmMsgData, callback);
	            insertMessageToCacheList(cacheMessageDataModel);
	            return rtmMsgDataToChatMsgData(rtmMsgData, false, Collections.<String>emptyList());
	        }
	        
	        long sno = mProxy.sendMessage(jsonStr, rtmMsgData.getMsgCode(), timeout, callback);
	        rtmMsgData.setSno(String.valueOf(sno));
	        if ( sno == -1 ) {
	            Logger.error(TAG, "send return sno -1");
	            HwMCacheMessageDataModel cacheMessageDataModel = new HwMCacheMessageDataModel(rtmMsgData, callback);
	            insertMessageToCacheList(cacheMessageDataModel);
	        }else if (sno == 0) {
	            Logger.error(TAG, "send return sno 0, handle is error");
	            if (null != callback) {
	                callback.onFailure("0", HwMCommonDefines.ERROR_NOT_LOGIN, "handle is error");
	            }
	        }else {
	        	this.mGroupChatSendMap.put(String.valueOf(sno), rtmMsgData.getClientMsgId());
	        }
	        
	        return rtmMsgDataToChatMsgData(rtmMsgData, false, Collections.<String>emptyList());
        }
    }
    
    /**
     * Same steps as hwMSendGroupTxtMessage, except that the caller's clientMsgId is used.
     */
    private ChatMessageDataModel hwMReSendGroupTxtMessage(long groupId, String msgContent, byte contentType, 
    		String clientMsgId, long timeout, boolean isP2P, List<String> targetAccounts, 
    		final HwMResultCallback<GroupChatAck> callback) {

        ChatMessageDataModel chatMessageDataModel = new ChatMessageDataModel();

        GroupChat groupChat = new GroupChat();
        ChatInfo chatInfo = new ChatInfo();
        chatInfo.userAccount = this.mUserInfo.getUserAccount();
        chatInfo.chatType = 1;
        if (groupId <= 0 && this.meetingGroupInfo != null) {
        	chatInfo.groupId = this.meetingGroupInfo.groupId;
        } else {
        	chatInfo.groupId = groupId;
        }
        chatInfo.chatContentType = contentType;
        chatInfo.appId = this.mUserInfo.getApplicationId();
        chatInfo.clientSendTime = System.currentTimeMillis();
        chatInfo.content = composeIdeoContent(msgContent);
        chatInfo.senderName = mDisplayName;
        chatInfo.senderNativeName = mDisplayName;
        
        chatInfo.isMeetingMsg = 1;
        
        chatInfo.msgExt = "{\"senderDeviceType\":" + this.mUserInfo.getDeviceType() + "}";
        
        groupChat.chatInfo = chatInfo;
        groupChat.clientMsgId = clientMsgId;
        groupChat.isOnlyPc = 0;
        groupChat.clientSendTime = System.currentTimeMillis();
        
        if (isP2P) {
        	chatInfo.isPrivateChat = 1;        	
        	chatInfo.chatPrivateInfo = new ChatPrivateInfo();
        	ArrayList<String> tmpArrayList = new ArrayList<String>(Arrays.asList(new String[targetAccounts.size()]));
        	Collections.copy(tmpArrayList, targetAccounts);
        	chatInfo.chatPrivateInfo.PrivateAccounts = tmpArrayList;
        }
        chatMessageDataModel.setGroupChat(groupChat);
        chatMessageDataModel.setClientMsgId(groupChat.clientMsgId);
        
        if (this.loginStatus != HwMCommonDefines.LOGIN_STATE_LOGIN && this.loginStatus != HwMCommonDefines.LOGIN_STATE_LOGOUT) {
            Logger.error(TAG, "wait for relogin");
            HwMCacheMessageDataModel cacheMessageDataModel = new HwMCacheMessageDataModel(chatMessageDataModel, callback);
            insertMessageToCacheList(cacheMessageDataModel);

            return chatMessageDataModel;
        }

        String jsonStr = new GsonBuilder().disableHtmlEscaping().create().toJson(groupChat);
        long sno = mProxy.sendMessage(jsonStr, GroupChat.MSGCODE, timeout, callback);
        chatMessageDataModel.setSno(String.valueOf(sno));
        if ( sno == -1 ) {
            Logger.error(TAG, "send return sno -1,wait for relogin");
            HwMCacheMessageDataModel cacheMessageDataModel = new HwMCacheMessageDataModel(chatMessageDataModel, callback);
            insertMessageToCacheList(cacheMessageDataModel);
        }else if (sno == 0) {
            Logger.error(TAG, "send return sno 0, handle is error");
            if (null != callback) {
                callback.onFailure("0", HwMCommonDefines.ERROR_NOT_LOGIN, "handle is error");
            }
        }else {
        	this.mGroupChatSendMap.put(String.valueOf(sno), groupChat.clientMsgId);
        }
        
        return chatMessageDataModel;
    }
    
    /**
     * Rebuilds the JSON from the cached model. A failed send is not cached again, so the cache
     * resends a message at most once. The failure reaches the callback on a message thread as
     * ERROR_REQUEST_TIMEOUT, with the clientMsgId given in place of an sno.
     */
    private void sendCacheMessage(final HwMCacheMessageDataModel cacheMessageDataModel, long timeout) {
        if ( cacheMessageDataModel.getChatMessageDataModel() == null ) {
            Logger.error(TAG, "Resend cache message return sno -1");
            return ;
        }
        
        String jsonStr = cacheMessageDataModel.getChatMessageDataModel().buildJson();
        long sno = mProxy.sendMessage(jsonStr, cacheMessageDataModel.getChatMessageDataModel().getMsgCode(),  timeout, cacheMessageDataModel.getCallback());
        if (sno <= 0) {
            if (cacheMessageDataModel.getCallback() != null) {
                ThreadManager.getInstance().addMessageThread(new Runnable() {
                    @Override
                    public void run() {
                        cacheMessageDataModel.getCallback().onFailure(cacheMessageDataModel.getChatMessageDataModel().getClientMsgId(), HwMCommonDefines.ERROR_REQUEST_TIMEOUT, "Resend cache msg failed");
                    }
                });
            }
        }else{
        	mGroupChatSendMap.put(String.valueOf(sno), cacheMessageDataModel.getChatMessageDataModel().getClientMsgId());
        }
    }

    public int currentLoginStatus() {
        return this.loginStatus;
    }

    /**
     * Affects only messages built after the call; an empty name is ignored.
     */
    public void modifyDisplayName(String displayName) {
        if (TextUtils.isEmpty(displayName)) {
            Logger.error(TAG, "displayName is empty");
            return;
        }

        if (displayName != null && !displayName.equals(this.mDisplayName)) {
            this.mDisplayName = displayName;
        }

    }
    
    /**
     * Stores the token for later logins. If a login was ever started and the status is not LOGIN,
     * a relogin starts with a full retry budget. hwMReLogin itself returns after a logout.
     */
    public void refreshLoginToken(String loginToken) {
        if (TextUtils.isEmpty(loginToken)) {
            Logger.error(TAG, "loginToken is empty");
            return;
        }

        if (mUserInfo != null) {
            mUserInfo.setLoginToken(loginToken);
            Logger.info(TAG, "refresh loginToken");
            if (this.loginStatus != HwMCommonDefines.LOGIN_STATE_LOGIN && mServerInfo != null) {
                Logger.info(TAG, "current is not login success, try relogin");
                hwMReLogin();
            }
        } else {
            Logger.error(TAG, "never login success, please use function:hwMLoginMsgServer");
        }
    }
    
    /**
     * Does nothing until a login has stored mServerInfo, or when the name is unchanged; two empty
     * names count as unchanged. Otherwise the new name is stored, and the client logs out and logs
     * in again with a 20-second timeout. The logout and disconnect tasks are queued before the
     * login task, so they run first.
     */
    public void refreshSniServiceName(String sniServiceName) {
        if (mServerInfo != null) {
        	String oldSniServiceName = mServerInfo.getSniServerName();
        	if (TextUtils.isEmpty(oldSniServiceName) && TextUtils.isEmpty(sniServiceName)) {
        		Logger.error(TAG, "sni marker is not changed,return");
        		return;
        	}
        	
        	if (!TextUtils.isEmpty(oldSniServiceName) && !TextUtils.isEmpty(sniServiceName) && oldSniServiceName.equals(sniServiceName)) {
        		Logger.error(TAG, "sni marker is not changed,return");
        		return;
        	}
        	
        	mServerInfo.setSniServerName(sniServiceName);
        	Logger.info(TAG, "refresh sniServiceName");
        	if (mUserInfo != null) {
	        	Logger.info(TAG, "current is not login success, try relogin");
	        	hwMLogoutMsgServer();
	        	hwMLoginMsgServer(mServerInfo, mUserInfo, 20000, mLoginCallBack);
	        }
        }
    }

    
    public long getLastMessageId() {
    	return lastMessageId;
    }

    private void clearLastMessageId() {
    	this.lastMessageId = 0;
    	this.queryRtmMessageID = 0;
    }
    
    /**
     * Refuses after a logout or before any login. Otherwise the retry budget is restored to
     * totReTryTimes before reconnecting.
     */
    public void hwMReLogin() {
        if (this.loginStatus == HwMCommonDefines.LOGIN_STATE_LOGOUT || this.mServerInfo == null) {
            Logger.error(TAG, "current loginStatus is logout,or never logined");
            return;
        }
        
        Logger.info(TAG, "start hwMRelogin,reset reTryTime:" + this.totReTryTimes);
        reTryTimes = totReTryTimes;
        hwMPrivateReLogin();
    }
    
    /**
     * The sleep runs on the single thread, so tasks queued behind it also wait. After the delay,
     * hwMReLogin applies its own checks.
     */
    private void hwMDelayRelogin(final long delayTime) {
        ThreadManager.getInstance().addToSingleThread(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "hwMDelayRelogin start");
                try {
                    if (delayTime > 0) {
                        Thread.sleep(delayTime);
                    }
                } catch (Exception e) {
                }
                
                hwMReLogin();
            }
        });
    }
    
    /**
     * The network check runs on the caller's thread and reports onReLoginFail when there is no
     * network. On the single thread, the task returns if a connect is already running. Otherwise
     * it marks RECONNECTING, stops the heartbeat and marks the channel report as not sent before
     * reconnecting.
     */
    private void hwMPrivateReLogin() {
        Logger.info(TAG, "hwMPrivateReLogin start");

        if (mServerInfo == null || mUserInfo == null) {
            Logger.error(TAG, "never logined,no need relogin");
            return;
        }

        int netWorkState = HwMCommonUtils.getNetWorkState(this.ctx);
        if (netWorkState == 0) {
            Logger.error(TAG, "current net status:0,no need relogin");
            if (mLoginCallBack != null) {
                mLoginCallBack.onReLoginFail(HwMCommonDefines.ERROR_NETWORK_INVALID, "relogin failed,current network is invalid");
            }
            return;
        }

        ThreadManager.getInstance().addToSingleThread(new Runnable() {
            @Override
            public void run() {

                if (loginStatus == HwMCommonDefines.LOGIN_STATE_CONNECTING || loginStatus == HwMCommonDefines.LOGIN_STATE_RECONNECTING) {
                    Logger.error(TAG, "current loginstatus is connecting,return");
                    return;
                }

                loginStatus = HwMCommonDefines.LOGIN_STATE_RECONNECTING;

                stopHeartBeatTimer();
                // With this false, the heartbeat after relogin repeats any report still held in
                // failedChannelInfo.
                isReportChannelInfoSuccess = false;
                
                hwMReConnect(new HwMListener() {

                    @Override
                    public void onConnectSuccess() {

                        // Only a reconnect started from RECONNECTING sends the relogin, and only
                        // with a non-empty token. Otherwise the status stays CONNECTED with no
                        // login.
                        int previousLoginStatus = loginStatus;
                        loginStatus = HwMCommonDefines.LOGIN_STATE_CONNECTED;
                        if (previousLoginStatus == HwMCommonDefines.LOGIN_STATE_RECONNECTING) {
                            Logger.info(TAG, "hwMReConnect reconnect success");
                            loginStatus = HwMCommonDefines.LOGIN_STATE_CONNECTED;
                            if (mUserInfo != null && !TextUtils.isEmpty(mUserInfo.getLoginToken())) {
                                hwMReconnectLogin();
                            }
                        }
                    }

                    @Override
                    public void onConnectError(int errid, String desc) {
                        Logger.info(TAG, "hwMPrivateReLogin onConnectError:" + desc + ". current login status:" + loginStatus);
                        int netstatus = HwMCommonUtils.getNetWorkState(ctx);
                        if (loginStatus == HwMCommonDefines.LOGIN_STATE_RECONNECTING) {
                            Logger.info(TAG, "hwMPrivateReLogin reconnect failed:" + desc);
                            loginStatus = HwMCommonDefines.LOGIN_STATE_INIT;
                            if (errid == HwMCommonDefines.ERROR_REQUEST_CANCEL) {
                                Logger.error(TAG, "connect cancelled,loginStatus:" + loginStatus);
                                return;
                            }

                            if (netstatus == 0) {
                                if (receiver != null && mAutoReconnect) {
                                    Logger.info(TAG, "network is error,wait network restore");
                                } else {
                                    if (mLoginCallBack != null) {
                                        mLoginCallBack.onReLoginFail(errid, desc);
                                    }
                                }
                            } else {
                                // Example with totReTryTimes 3: the first attempt fails, the
                                // budget drops to 2 after 1 s, and hwMPrivateReLogin runs again.
                                // After failures at 2 and 1, the failure at 0 reports
                                // onReLoginFail, making four attempts in all. With -1 it never
                                // stops while the network is up.
                                if (reTryTimes <= 0 && reTryTimes != -1) {
                                    Logger.info(TAG, "hwMPrivateReLogin retryTimes is 0,callback error");
                                    loginStatus = HwMCommonDefines.LOGIN_STATE_INIT;
                                    if (mLoginCallBack != null) {
                                        mLoginCallBack.onReLoginFail(errid, desc);
                                    }
                                } else {
                                    Logger.error(TAG, "connect error:" + desc + ",try again," + reTryTimes);
                                    ThreadManager.getInstance().addToSingleThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Thread.sleep(1000);
                                            } catch (Exception e) {
                                            }

                                            if (reTryTimes > 0) {
                                                reTryTimes--;
                                            }

                                            hwMPrivateReLogin();
                                        }
                                    });
                                }
                            }
                        } else if (loginStatus == HwMCommonDefines.LOGIN_STATE_LOGIN) {
                            loginStatus = HwMCommonDefines.LOGIN_STATE_INIT;

                            if (netstatus == 0) {
                                if (receiver != null && mAutoReconnect) {
                                    Logger.info(TAG, "network is error,wait network restore");
                                } else {
                                    if (mLoginCallBack != null) {
                                        mLoginCallBack.onReLoginFail(errid, desc);
                                    }
                                }
                            } else {
                                hwMDelayRelogin(50);
                            }
                        } else {
                            // Any other status is treated as a failed first login and reported
                            // through onLoginError.
                            loginStatus = HwMCommonDefines.LOGIN_STATE_INIT;
                            if (mLoginCallBack != null) {
                                mLoginCallBack.onLoginError(errid, desc);
                            }
                        }
                    }

                    @Override
                    public void onReceiveTextMessage(ChatInfo chatInfo) {
                        if (mLoginCallBack != null) {
                            mLoginCallBack.onReceiveTextMessage(chatInfo);
                        }
                    }
                    
                    @Override
                    public void onReceiveKickoutNotify(DeviceInfo operateDevice, long time, int kickoutCase) {
                        if (mLoginCallBack != null) {
                            mLoginCallBack.onReceiveKickoutNotify(operateDevice,time,kickoutCase);
                        }
                    }

					@Override
					public void onReceiveRtmNotify(ChannelRtmRefreshNotify rtmNotifyMsg) {
					}

					@Override
					public void onReceiveRtmMessage(QueryChannelRtmMessageAck rtmMsgack) {
                        if (mLoginCallBack != null) {
                            mLoginCallBack.onReceiveRtmMessage(rtmMsgack);
                        }
					}
                });
            }
        });
    }
    
    /**
     * Runs on the single thread after any queued work. Unlike hwMLogout, it leaves
     * failedChannelInfo as it is. It resets isFirstNetChange when the receiver is unregistered.
     */
    private void hwMDisConnect() {
        Logger.info(TAG, "hwMDisConnect start");
        ThreadManager.getInstance().addToSingleThread(new Runnable() {
            @Override
            public void run() {
                if (loginStatus == HwMCommonDefines.LOGIN_STATE_CONNECTING || loginStatus == HwMCommonDefines.LOGIN_STATE_RECONNECTING) {
                    Logger.error(TAG, "exec disconnect when connecting!");
                }
                stopHeartBeatTimer();
                checkHeartBeat = false;

                mProxy.stopProxy();
                
                loginStatus = HwMCommonDefines.LOGIN_STATE_LOGOUT;
                isReportChannelInfoSuccess = false;
                activeChannelInfo.joinedChannelId = 0;
                if (receiver != null && ctx != null) {
                    Logger.info(TAG, "stop network detection");
                    ctx.unregisterReceiver(receiver);
                    receiver = null;
                    isFirstNetChange = true;
                }
            }
        });
    }

    /**
     * The outcome arrives through the given listener's onConnectSuccess or onConnectError.
     */
    private void hwMReConnect(final HwMListener listener) {
        Logger.info(TAG, "start reconnect");
        mProxy.reconnectProxy(listener);

        Logger.info(TAG, "exec reconnect finish");
    }


    /**
     * Validates the token, refuses a second login while LOGINING, then sends UserLogin. Heartbeats
     * start separately, from handleReceiveMsg, when the ack's result is 0.
     */
    private void hwMLogin(final HwMUserInfo loginInfo, final long timeout) {
        ThreadManager.getInstance().addToSingleThread(new Runnable() {
            @Override
            public void run() {
                if (loginInfo == null || TextUtils.isEmpty(loginInfo.getLoginToken())) {
                    Logger.error(TAG, "loginInfo is empty or loginToken is empty");
                    if (mLoginCallBack != null) {
                        mLoginCallBack.onLoginError(HwMCommonDefines.ERROR_PARAM_INVALID, "param is invalid");
                    }
                    return;
                }
                
                if (loginStatus == HwMCommonDefines.LOGIN_STATE_LOGINING) {
                    Logger.error(TAG, "current login status is logining!");
                    if (mLoginCallBack != null) {
                        mLoginCallBack.onLoginError(HwMCommonDefines.ERROR_ALREADY_LOGIN, "current login status is logining!");
                    }

                    return;
                }
                
                // Taking over from a relogin in progress sets the retry budget to 0. A later
                // reconnect failure then reports onReLoginFail instead of retrying, until a login
                // ack with result 0 or hwMReLogin restores the budget.
                if (loginStatus == HwMCommonDefines.LOGIN_STATE_RELOGINING) {
                	reTryTimes = 0;
                }
                
                loginStatus = HwMCommonDefines.LOGIN_STATE_LOGINING;
                mUserInfo = new HwMUserInfo(loginInfo);
                UserLogin userLogin = new UserLogin();
                userLogin.userAccount = mUserInfo.getUserAccount();
                userLogin.clientType = mUserInfo.getDeviceType();
                userLogin.appId = mUserInfo.getApplicationId();
                userLogin.loginAddr = "";
                userLogin.token = mUserInfo.getLoginToken();
                userLogin.deviceId = mUserInfo.getDeviceId();
                userLogin.language = mUserInfo.getLanguage();
                userLogin.deviceName = mUserInfo.getDeviceName();
                userLogin.loginExtData = createLoginExtDataJsonString();
                String jsonStr = new Gson().toJson(userLogin);
                Logger.debug(TAG, "send login message");
                long sno = mProxy.sendMessage(jsonStr, UserLogin.MSGCODE, timeout, new HwMResultCallback<UserLoginAck>() {
                        @Override
                        public void onSuccess(String sno, UserLoginAck loginAck) {
                            // Besides reporting success, this resends the cached messages on a
                            // pool thread. It also registers the network receiver when none exists
                            // and auto reconnect is on.
                            loginStatus = HwMCommonDefines.LOGIN_STATE_LOGIN;
                            if (mLoginCallBack != null) {
                                mLoginCallBack.onLoginSuccess();
                            }
                            
                            ThreadManager.getInstance().addToFixedThreadPool(new Runnable() {
                                @Override
                                public void run() {
                                    resendCacheMessage();
                                }
                            });

                            if (receiver == null && mAutoReconnect) {
                                Logger.info(TAG, "login success, register net state listener!");
                                registerNetStateListener();
                            }
                        }

                        @Override
                        public void onFailure(String sno, int errid, String desc) {
                            loginStatus = HwMCommonDefines.LOGIN_STATE_INIT;
                            if (mLoginCallBack != null) {
                                mLoginCallBack.onLoginError(errid, desc);
                            }
                        }
                    });

                // A send the proxy refused returns the status to INIT and reports a network error.
                if (sno <= 0) {
                    loginStatus = HwMCommonDefines.LOGIN_STATE_INIT;
                    
                    if (null != mLoginCallBack) {
                        mLoginCallBack.onLoginError(HwMCommonDefines.ERROR_NETWORK_INVALID, "network is error,please retry!");
                    }
                }
            }
        });
    }
    
    /**
     * Acts only when logged in. The status becomes LOGOUT and the channel state is cleared right
     * after the logout message is sent, without waiting for its ack.
     */
    private void hwMLogout(final long timeout, final HwMResultCallback<UserLogoutAck> callback) {
        ThreadManager.getInstance().addToSingleThread(new Runnable() {
            @Override
            public void run() {
                if (loginStatus != HwMCommonDefines.LOGIN_STATE_LOGIN) {
                    Logger.error(TAG, "current login status not login success!");
                    if (callback != null) {
                        callback.onFailure("-1", HwMCommonDefines.ERROR_NOT_LOGIN, "current login status is not login success!");
                    }
                    return;
                }
                
                UserLogout logout = new UserLogout();
                String jsonStr = new Gson().toJson(logout);
                mProxy.sendMessage(jsonStr, UserLogout.MSGCODE, timeout, callback);

                stopHeartBeatTimer();
                checkHeartBeat = false;
                isReportChannelInfoSuccess = false;
                activeChannelInfo.joinedChannelId = 0;
                failedChannelInfo.joinedChannelId = 0;
                loginStatus = HwMCommonDefines.LOGIN_STATE_LOGOUT;
            }
        });
    }

    /**
     * Wraps the text in a fixed XML envelope of r, n, g, c, imbody, imagelist, content and html
     * elements. The text goes inside content, g holds 0, and the other elements are empty. A null
     * content is appended by StringBuilder as the text "null".
     */
    private String composeIdeoContent(String content) {
        StringBuilder builder = new StringBuilder();

        builder.append("<r>");
        builder.append("<n>").append("").append("</n>");
        builder.append("<g>0</g>");
        builder.append("<c>");
        builder.append("");


        StringBuilder body = new StringBuilder();
        body.append("<imbody>");
        body.append("<imagelist>");
        body.append("</imagelist>");
        body.append("<content>");
        StringBuilder encodeContent = new StringBuilder();

        // If any of the five characters occurs, all of them are escaped and the result is wrapped
        // in CDATA: "a<b" becomes a CDATA section holding "a&lt;b". '&' is replaced first, so the
        // '&' of the later entities is not escaped again.
        if (null != content && (content.contains("<") || content.contains(">") || content.contains("&") || content.contains("'") || content.contains("\""))) {
            content = content.replace("&", "&amp;");
            content = content.replace("<", "&lt;");
            content = content.replace(">", "&gt;");
            content = content.replace("\"", "&quot;");
            content = content.replace("'", "&apos;");

            encodeContent.append("<![CDATA[").append(content).append("]]>");
        } else {
            encodeContent.append(content);
        }

        body.append(encodeContent);
        body.append("</content>");
        body.append("<html>");
        body.append("</html>");
        body.append("</imbody>");

        builder.append(body.toString());
        builder.append("</c>");
        builder.append("</r>");

        return builder.toString();
    }

    /**
     * Registers only on API 24 or later with auto reconnect. Below that, receiver stays null, so a
     * connection lost with no network reports onReLoginFail instead of waiting. A status above 0
     * while the client is in INIT starts the delayed relogin, except on the first callback.
     */
    private void registerNetStateListener() {
        if (Build.VERSION.SDK_INT >= 24 && mAutoReconnect) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            receiver = new HwMNetBroadcastReceiver();
            receiver.setListener(new HwMNetBroadcastReceiver.HwMNetChangeListener() {
                @Override
                public void onChangeListener(int status) {
                    Logger.info(TAG, "net changed, status:" + status + ",loginStatus:" + loginStatus);
                    if (status > 0 && !isFirstNetChange && loginStatus == HwMCommonDefines.LOGIN_STATE_INIT) {
                        createNetDelayTimer();
                    } else {
                        isFirstNetChange = false;
                    }
                }
            });

            ctx.registerReceiver(receiver, filter);
        }
    }

    /**
     * Waits 5 s before relogging in and checks the status again when the timer fires, so a login
     * made in the meantime is left alone.
     */
    private void createNetDelayTimer() {
        if (netDelayTimer == null) {
            netDelayTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (loginStatus == HwMCommonDefines.LOGIN_STATE_INIT) {
                        hwMReLogin();
                    } else {
                        Logger.info(TAG, "do not relogin,loginStatus:" + loginStatus);
                    }
                    
                    // Ends the timer's thread once its only task has run.
                    netDelayTimer.cancel();
                    netDelayTimer = null;
                }
            };
            
            netDelayTimer.schedule(task, 5000);
        } else {
            Logger.warn(TAG, "netResume timer is already start");
        }
    }

    /**
     * Sends UserLogin on the reconnected socket with a 10-second timeout. On success it reports
     * the joined channel again, calls onReLoginSuccess once that report ends either way, then
     * resends the cache. An invalid token resets the budget and fails at once; other failures
     * retry after 1 s while the budget lasts.
     */
    private void hwMReconnectLogin() {
        Logger.info(TAG, "hwMReconnectLogin start");
        ThreadManager.getInstance().addToSingleThread(new Runnable() {
            @Override
            public void run() {
                loginStatus = HwMCommonDefines.LOGIN_STATE_RELOGINING;
                UserLogin userLogin = new UserLogin();
                userLogin.userAccount = mUserInfo.getUserAccount();
                userLogin.clientType = mUserInfo.getDeviceType();
                userLogin.appId = mUserInfo.getApplicationId();
                userLogin.loginAddr = "";
                userLogin.token = mUserInfo.getLoginToken();
                userLogin.deviceId = mUserInfo.getDeviceId();
                userLogin.language = mUserInfo.getLanguage();
                userLogin.deviceName = mUserInfo.getDeviceName();
                userLogin.loginExtData = createLoginExtDataJsonString();
                String jsonStr = new Gson().toJson(userLogin);
                long sno = mProxy.sendMessage(jsonStr, UserLogin.MSGCODE, 10000, new HwMResultCallback<UserLoginAck>() {
                    @Override
                    public void onSuccess(String sno, UserLoginAck loginAck) {
                        Logger.info(TAG, "hwMReconnectLogin relogin success");
                        int previousLoginStatus = loginStatus;
                        loginStatus = HwMCommonDefines.LOGIN_STATE_LOGIN;
                        // previousLoginStatus is the status before this success. onLoginSuccess fires
                        // only if a first login (status 4) was replaced by this relogin.
                        if ((previousLoginStatus == HwMCommonDefines.LOGIN_STATE_LOGINING) && (mLoginCallBack != null)) {
                            mLoginCallBack.onLoginSuccess();
                        }

                        if (0 != activeChannelInfo.joinedChannelId) {
                            hwMReportChannelInfo(activeChannelInfo.joinedChannelId, 5000, ChannelAction.JOIN_CHANNEL, new HwMResultCallback<ReportJoinedChannelAck>() {
                                @Override
                                public void onSuccess(String sno, ReportJoinedChannelAck ackInfo) {
                                    if ((previousLoginStatus == HwMCommonDefines.LOGIN_STATE_RELOGINING) && (mLoginCallBack != null)) {
                                        mLoginCallBack.onReLoginSuccess(lastMessageId);
                                    }
                                }

                                @Override
                                public void onFailure(String sno, int errid, String desc) {
                                    if ((previousLoginStatus == HwMCommonDefines.LOGIN_STATE_RELOGINING) && (mLoginCallBack != null)) {
                                        mLoginCallBack.onReLoginSuccess(lastMessageId);
                                    }
                                }
                            });
                        } else if ((previousLoginStatus == HwMCommonDefines.LOGIN_STATE_RELOGINING) && (mLoginCallBack != null)) {
                            mLoginCallBack.onReLoginSuccess(lastMessageId);
                        }

                        ThreadManager.getInstance().addToFixedThreadPool(new Runnable() {
                            @Override
                            public void run() {
                                resendCacheMessage();
                            }
                        });
                    }

                    @Override
                    public void onFailure(String sno, int errid, String desc) {
                        if (errid == HwMCommonDefines.ERROR_REQUEST_CANCEL) {
                            Logger.error(TAG, "user cancel,current loginStatus:" + loginStatus);
                            return;
                        }

                        // If the status is no longer RELOGINING, another login has taken over, and
                        // the failure goes to onLoginError without a retry.
                        if (loginStatus == HwMCommonDefines.LOGIN_STATE_RELOGINING) {
                            Logger.error(TAG, "relogin failed");

                            if (errid == HwMCommonDefines.ERROR_LOGINSERV_TOKEN_INVALID) {
                                reTryTimes = totReTryTimes;
                                loginStatus = HwMCommonDefines.LOGIN_STATE_INIT;
                                if (mLoginCallBack != null) {
                                    mLoginCallBack.onReLoginFail(errid, desc);
                                }
                                return;
                            }

                            Logger.error(TAG, "login error:" + desc + ",try again," + reTryTimes);
                            if (reTryTimes <= 0 && reTryTimes != -1) {
                                loginStatus = HwMCommonDefines.LOGIN_STATE_INIT;
                                if (mLoginCallBack != null) {
                                    mLoginCallBack.onReLoginFail(errid, desc);
                                }
                            } else {
                                ThreadManager.getInstance().addToSingleThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(1000);
                                        } catch (Exception e) {
                                        }

                                        if (reTryTimes > 0) {
                                            reTryTimes--;
                                        }

                                        hwMReconnectLogin();
                                    }
                                });
                            }
                        } else {
                            if (mLoginCallBack != null) {
                                mLoginCallBack.onLoginError(errid, desc);
                            }
                        }
                    }
                });

                // An sno of -1 means the request never went out. With budget left, the reconnect
                // starts again from hwMPrivateReLogin, which proceeds because RELOGINING is not
                // one of the states it treats as connecting.
                if (sno == -1) {
                    if (reTryTimes <= 0 && reTryTimes != -1) {
                        loginStatus = HwMCommonDefines.LOGIN_STATE_INIT;
                        if (mLoginCallBack != null) {
                            mLoginCallBack.onReLoginFail(HwMCommonDefines.ERROR_NETWORK_INVALID, "socket error,send relogin message fail");
                        }
                    } else {
                        if (reTryTimes > 0) {
                            reTryTimes--;
                        }
                        
                        Logger.error(TAG, "send relogin message fail,try reconnect again");
                        hwMPrivateReLogin();
                    }
                }
            }
        });
    }

    /**
     * Intervals below 10 s are raised to 10 s; handleReceiveMsg uses 60 s with a 10-second
     * timeout. The first beat goes out 1 s after scheduling. Each tick is skipped while offline,
     * starts at most one check heartbeat on failure, and repeats an unacknowledged channel report
     * with a 30-second timeout.
     */
    private void startHeartBeatTimer(long intervals, final long timeout) {
        if (intervals < 10000) {
            intervals = 10000;
        }

        final HwMResultCallback heartBeatCallback = new HwMResultCallback<UserHeartBeatAck>() {
                @Override
                public void onSuccess(String sno, UserHeartBeatAck heartBeatAck) {

                }

                @Override
                public void onFailure(String sno, int errid, String desc) {
                    Logger.error(TAG, "send heartBeat fail:" + desc);
                    if (errid == HwMCommonDefines.ERROR_REQUEST_CANCEL) {
                        Logger.info(TAG, "send heartbeat canceled by sytstem,do noting");
                        return;
                    }

                    if (!checkHeartBeat) {
                        checkHeartBeat = true;
                        sendCheckHeartBeat(timeout);
                        Logger.error(TAG, "start check heartbeat");
                    }
                }
            };

        // Stopping first keeps only one heartbeat timer running after repeated login acks.
        stopHeartBeatTimer();

        heartBeatTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                int netWorkState = HwMCommonUtils.getNetWorkState(ctx);
                if (netWorkState == 0) {
                    Logger.error(TAG, "network is invalid, stop send heartbeat");
                    return;
                }

                long sno = mProxy.sendMessage(new Gson().toJson(new UserHeartBeat()), UserHeartBeat.MSGCODE, timeout, heartBeatCallback);
                if (sno <= 0) {
                    Logger.error(TAG, "send heartbeat failed");
                    if (!checkHeartBeat) {
                        checkHeartBeat = true;
                        sendCheckHeartBeat(timeout);
                        Logger.error(TAG, "start check heartbeat");
                    }
                }
                
                if (!isReportChannelInfoSuccess && 0 != failedChannelInfo.joinedChannelId) {
					hwMReportChannelInfo(failedChannelInfo.joinedChannelId, 
							30000, 
							ChannelAction.getAction(failedChannelInfo.action), null);
				}
            }
        };

        heartBeatTimer.schedule(task, 1000, intervals);
    }

    private void stopHeartBeatTimer() {
        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
            heartBeatTimer = null;
        }
    }

    /**
     * Sends one extra heartbeat to confirm a failure. If it fails, and was not cancelled and no
     * reconnect is running, the client relogs in after 50 ms when the network is up. If it cannot
     * even be sent, hwMReLogin starts at once.
     */
    private void sendCheckHeartBeat(final long timeout) {
        ThreadManager.getInstance().addToSingleThread(new Runnable() {
            @Override
            public void run() {
                long sno = mProxy.sendMessage(new Gson().toJson(new UserHeartBeat()), UserHeartBeat.MSGCODE, timeout,
                                                new HwMResultCallback<UserHeartBeatAck>() {
                        @Override
                        public void onSuccess(String sno, UserHeartBeatAck heartBeatAck) {
                            Logger.info(TAG, "check heartbeat success");
                            checkHeartBeat = false;
                        }

                        @Override
                        public void onFailure(String sno, int errid, String desc) {
                            Logger.error(TAG, "send check heartBeat fail:" + desc);
                            checkHeartBeat = false;

                            if (errid == HwMCommonDefines.ERROR_REQUEST_CANCEL) {
                                Logger.info(TAG, "check heartbeat canceled,do noting");
                                return;
                            }
                            
                            if (loginStatus == HwMCommonDefines.LOGIN_STATE_RECONNECTING) {
                                Logger.error(TAG, "current loginstatus is connecting,return");
                                return;
                            }
                            
                            int netStatus = HwMCommonUtils.getNetWorkState(ctx);
                            Logger.error(TAG, "check heartbeat failed,net status:" + netStatus);
                            
                            if (netStatus != 0) {
                                hwMDelayRelogin(50);
                            }
                        }
                    });

                if (sno <= 0) {
                    int netStatus = HwMCommonUtils.getNetWorkState(ctx);
                    Logger.error(TAG, "send check heartbeat failed,net status:" + netStatus);
                    checkHeartBeat = false;
                    if (netStatus != 0) {
                        hwMReLogin();
                    }
                }
            }
        });
    }
    
    /**
     * Builds fixed login extension data: an object under "NotifyProtocolType" with sixteen fixed
     * keys each set to "1", plus "isAffirm": true. A JSONException is only logged, and the string
     * of whatever was built is returned.
     */
    private String createLoginExtDataJsonString() {
    	JSONObject loginExtData = new JSONObject();
    	JSONObject context = new JSONObject();
    	try {
    		context.put("0x111C", "1");
    		context.put("0x111E", "1");
    		context.put("0x1120", "1");
    		context.put("0x1204", "1");
    		context.put("0x1322", "1");
    		context.put("0x1338", "1");
    		context.put("0x1340", "1");
    		context.put("0x1346", "1");
    		context.put("0x135C", "1");
    		context.put("0x135D", "1");
    		context.put("0x1360", "1");
    		context.put("0x140E", "1");
    		context.put("0x150E", "1");
    		context.put("0x1512", "1");
    		context.put("0x151A", "1");
    		context.put("0x151B", "1");
    		loginExtData.put("NotifyProtocolType", context);
    		loginExtData.put("isAffirm", true);
    	} catch (JSONException e) {
    		Logger.error(TAG, "error:" + e.toString());
    	}
    	return loginExtData.toString();
    }
    
    
    /**
     * The first use of a domain resolves it here, on the calling thread, and caches a non-empty
     * result. Later uses start a background refresh on a pool thread and return at once. The
     * current connect therefore uses the earlier address, and a new address applies from the next
     * connect.
     */
    private void resolveDomain(final String domain) {
        String hostIpAddr;
        if (!this.mHostHashMap.containsKey(domain)) {
            hostIpAddr = getIpAddressByDomain(domain);
            if (!TextUtils.isEmpty(hostIpAddr)) {
                Logger.info(TAG, "add msg server's ip address");
                this.mHostHashMap.put(domain, hostIpAddr);
            }

            return;
        }

        if (this.isResolvingDomain) {
            Logger.info(TAG, "isResolving Domain ipaddress");
            return;
        }

        Logger.info(TAG, "resolve domain's ip address in background");
        ThreadManager.getInstance().addToFixedThreadPool(new Runnable() {
		            @Override
		            public void run() {
		                isResolvingDomain = true;
		                String hostIpAddr = getIpAddressByDomain(domain);
		                
		                if (!TextUtils.isEmpty(hostIpAddr)) {
		                    Logger.info(TAG, "update msg server's ip address");                
		                    String oldHostIpAddr = mHostHashMap.get(domain);
		                    if (!TextUtils.isEmpty(oldHostIpAddr) && !oldHostIpAddr.equals(hostIpAddr)) {
		                        Logger.warn(TAG, "get new domain ip is different with old");
		                        Logger.debug(TAG, "new ipAddress:" + hostIpAddr + ", old ipaddress:" + oldHostIpAddr);
		                    }
		                    mHostHashMap.put(domain, hostIpAddr);
		                }
		                
		                isResolvingDomain = false;
		            }
        });
    }
    
    /**
     * Returns the first address from parserIPAddress, or null for an empty domain or no result.
     */
    private String getIpAddressByDomain(final String domain) {
        String ipAddress = null;
        if (TextUtils.isEmpty(domain)) {
            return ipAddress;
        }
        
        String[] ips = HwMCommonUtils.parserIPAddress(domain);
        if (ips.length > 0) {
            ipAddress = ips[0];
            Logger.debug(TAG, "get domain ip:" + ipAddress + " for: " + domain);
        }

        return ipAddress;
    }
    
    /**
     * Called by the proxy for each incoming message. RTM pushes and channel query acks are parsed
     * with the base64 byte[] adapter, the rest with plain Gson; an unknown code or bad JSON gives
     * null. Pushes are dispatched here and return null. Acks are returned, some after updating
     * state.
     */
    @Override
    public BaseMsg handleReceiveMsg(int cmdcode, String jsonMsg) {
        BaseMsg msg;

        Class msgClass = clazzMap.get(cmdcode);
        if (msgClass == null) {
            Logger.warn(TAG, "not find class,return,cmdcode:" + cmdcode);
            return null;
        }
        
        try {
            if (cmdcode == RtmMessageNotify.MSGCODE || cmdcode == QueryChannelRtmMessageAck.MSGCODE) {
                msg = (BaseMsg) new GsonBuilder().disableHtmlEscaping().
                		registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter()).
                		create().fromJson(jsonMsg, msgClass);
            } else {
            	msg = (BaseMsg) new Gson().fromJson(jsonMsg, msgClass);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Json to class failed, cmdcode:" + Integer.toHexString(cmdcode));
            return null;
        }

        // A login ack with result 0 starts the heartbeat (60 s interval, 10 s timeout) on the
        // single thread and restores the retry budget. Any other result sets INIT, and the ack is
        // still returned at the end.
        if (cmdcode == UserLoginAck.MSGCODE && msg instanceof UserLoginAck) {
            UserLoginAck loginAck = (UserLoginAck) msg;
            if (loginAck.result == 0) {
                ThreadManager.getInstance().addToSingleThread(new Runnable() {
                    @Override
                    public void run() {
                        startHeartBeatTimer(60000, 10000);
                    }
                });

                reTryTimes = totReTryTimes;
                return loginAck;
            } else {
                loginStatus = HwMCommonDefines.LOGIN_STATE_INIT;
            }
        } else if (cmdcode == JoinMeetingGroupAck.MSGCODE && msg instanceof JoinMeetingGroupAck) {
			JoinMeetingGroupAck joinMeetingGroupAck = (JoinMeetingGroupAck)msg;
			if (joinMeetingGroupAck.result == 0) {
				this.meetingGroupInfo = joinMeetingGroupAck.groupInfo;
				return joinMeetingGroupAck;
			}
		} else if (cmdcode == LeaveGroupAck.MSGCODE && msg instanceof LeaveGroupAck) {
			LeaveGroupAck leaveGroupAck = (LeaveGroupAck)msg;
			if (leaveGroupAck.result == 0) {
				this.meetingGroupInfo = null;
				return leaveGroupAck;
			}
		} else if (cmdcode == DisbandGroupAck.MSGCODE && msg instanceof DisbandGroupAck) {
			DisbandGroupAck disbandGroupAck = (DisbandGroupAck)msg;
			if (disbandGroupAck.result == 0) {
				this.meetingGroupInfo = null;            	
				return disbandGroupAck;
			}
		} else if (cmdcode == ChatNotify.MSGCODE && msg instanceof ChatNotify) {
            // Delivered on a message thread. A notify with null content is dropped without raising
            // lastMessageId.
            final ChatNotify chatNotify = (ChatNotify) msg;
            ThreadManager.getInstance().addMessageThread(new Runnable() {
                @Override
                public void run() {
            		String content = chatNotify.imChat.content;
                    if (content == null) {
                        return;
                    }
                    
                    if (chatNotify.imChat.msgId > lastMessageId) {
                        lastMessageId = chatNotify.imChat.msgId;
                    }
                    
                    HwMListener listener = mProxy.getHwMListener();
                    if (listener != null) {
                        listener.onReceiveTextMessage(chatNotify.imChat);
                    }
                }
            });
            
            return null;
        } else if (cmdcode == GroupChatAck.MSGCODE && msg instanceof GroupChatAck) {
        	GroupChatAck groupChatAck = (GroupChatAck)msg;
        	if (groupChatAck.result == 0 && groupChatAck.messageId > lastMessageId) {
        		lastMessageId = groupChatAck.messageId;
        	}
        	
        	return groupChatAck;
        } else if (cmdcode == ChannelControlRTMAck.MSGCODE && msg instanceof ChannelControlRTMAck) {
        	return channelControlRTMAckToGroupChatack((ChannelControlRTMAck) msg);
        } else if (cmdcode == ChannelRTMAck.MSGCODE && msg instanceof ChannelRTMAck) {
        	return channelRTMAckToGroupChatack((ChannelRTMAck) msg);
        } else if (cmdcode == RtmMessageNotify.MSGCODE && msg instanceof RtmMessageNotify) {
        	// A text channel message on the joined channel is shown as group chat through
        	// onReceiveTextMessage. Any other RTM push is wrapped as a one-message query ack for
        	// onReceiveRtmMessage: msgId 42, for example, gives msgTotlCount 1 with minMsgId and
        	// maxMsgId both 42.
        	final RtmMessageNotify rtmMsgNotify = (RtmMessageNotify)msg;
        	
    		if (rtmMsgNotify.rtmMessage.msgType == 1 && rtmMsgNotify.rtmMessage.contentType == HwMCommonDefines.RTM_MSG_CONTENT_TYPE_TXT 
    				&& rtmMsgNotify.rtmMessage.channelId > 0 && activeChannelInfo.joinedChannelId == rtmMsgNotify.rtmMessage.channelId) {
    			final ChatNotify chatNotify = rtmMessageNotifyToChatNotify(rtmMsgNotify);
        		
        		ThreadManager.getInstance().addMessageThread(new Runnable() {
                    @Override
                    public void run() {
                		String content = chatNotify.imChat.content;
                        if (content == null) {
                            return;
                        }
                        
                        if (chatNotify.imChat.msgId > lastMessageId) {
                            lastMessageId = chatNotify.imChat.msgId;
                        }
                        
                        HwMListener listener = mProxy.getHwMListener();
                        if (listener != null) {
                            listener.onReceiveTextMessage(chatNotify.imChat);
                        }
                    }
                });
        	} else {
        		
            	ThreadManager.getInstance().addMessageThread(new Runnable() {
                    @Override
                    public void run() {
                    	QueryChannelRtmMessageAck channelRtmMessageAck = new QueryChannelRtmMessageAck();
                    	channelRtmMessageAck.msgTotlCount = 1;
                    	channelRtmMessageAck.minMsgId = rtmMsgNotify.rtmMessage.msgId;
                    	channelRtmMessageAck.maxMsgId = rtmMsgNotify.rtmMessage.msgId;
                    	channelRtmMessageAck.rtmMessages.add(rtmMsgNotify.rtmMessage);
                    	
                    	if (rtmMsgNotify.rtmMessage.msgId > lastMessageId) {
                            lastMessageId = rtmMsgNotify.rtmMessage.msgId;
                        }
                    		
                        HwMListener listener = mProxy.getHwMListener();
                        if (listener != null) {
                            listener.onReceiveRtmMessage(channelRtmMessageAck);
                        }
                    }
                });
        	}
        	
        	return null;
        } else if(cmdcode == ChannelRtmRefreshNotify.MSGCODE && msg instanceof ChannelRtmRefreshNotify)  {
        	final ChannelRtmRefreshNotify rtmNotifyMsg = (ChannelRtmRefreshNotify)msg;
        	// latestMsgId 0 always triggers a query; otherwise only an id at or past the next one to
        	// fetch does. For example, with queryRtmMessageID 100, a notify with
        	// latestMsgId 90 is skipped and 120 queries 100..120.
        	if (rtmNotifyMsg.latestMsgId == 0 || rtmNotifyMsg.latestMsgId >= this.queryRtmMessageID) {
        		// Even after passing the first test, a negative id or a channel of 0 or less is
        		// skipped. A latestMsgId of 0 queries from the cursor with endMsgId 0, and the
        		// cursor is then not moved.
        		if(rtmNotifyMsg.latestMsgId < 0 || rtmNotifyMsg.channelId <= 0){
	                Logger.info(TAG, "receive unordered notify recordTime: " + rtmNotifyMsg.latestMsgId + " from channel " + rtmNotifyMsg.channelId + ", skip query rtm messages.");
	        		return null;
	        	}
        		
            	// The listener sees the notify on a message thread, while the query goes out from
            	// this thread.
            	ThreadManager.getInstance().addMessageThread(new Runnable() {
                    @Override
                    public void run() {
                        HwMListener listener = mProxy.getHwMListener();
                        if (listener != null) {                        	
                        	listener.onReceiveRtmNotify(rtmNotifyMsg);
                        }
                    }
                });
            	
            	// The range starts at the next id not yet fetched. queryRtmMsgProxy then moves
            	// queryRtmMessageID to endMsgId once the request is on the wire.
            	queryRtmMsgProxy(rtmNotifyMsg, this.queryRtmMessageID, rtmNotifyMsg.latestMsgId, true);
        	} else {
        		Logger.info(TAG, "receive unordered notify recordTime: " + rtmNotifyMsg.latestMsgId + " from channel " + rtmNotifyMsg.channelId + ", skip query rtm messages.");
        	}
        	return null;
        } else if (cmdcode == UserKickoffNotify.MSGCODE && msg instanceof UserKickoffNotify) {
            // Runs on the single thread. hwMDisConnect queues another task behind this one, so the
            // status is set to LOGOUT here and the listener is told before the proxy stops.
            final UserKickoffNotify kickoffNotify = (UserKickoffNotify) msg;
            ThreadManager.getInstance().addToSingleThread(new Runnable() {
                @Override
                public void run() {
					hwMDisConnect();
					loginStatus = HwMCommonDefines.LOGIN_STATE_LOGOUT;

					HwMListener listener = mProxy.getHwMListener();
					if (listener != null && null != kickoffNotify.operateDevice) {
						Logger.info(TAG, "receive kickoffNotify");
						listener.onReceiveKickoutNotify(kickoffNotify.operateDevice, kickoffNotify.operateTime,
								kickoffNotify.kickoutCause);
					} else {
						Logger.error(TAG, "kickoffNotify operateDevice is null");
					}

                }
            });
            
            return null;
        } else if (cmdcode == QueryRoamingMsgAck.MSGCODE && msg instanceof QueryRoamingMsgAck) {
            Logger.info(TAG, "find QueryRoamingMsgAck message");
            QueryRoamingMsgAck queryRoamingMsgAck = (QueryRoamingMsgAck) msg;
            if (queryRoamingMsgAck.result == 0) {
            	if (queryRoamingMsgAck.maxMsgId > lastMessageId) {
                    lastMessageId = queryRoamingMsgAck.maxMsgId;
                }
            	
                return queryRoamingMsgAck;
            }
        } else if (cmdcode == QueryChannelRtmMessageAck.MSGCODE && msg instanceof QueryChannelRtmMessageAck) {
            Logger.debug(TAG, "find QueryChannelRtmMessageAck message");
            
            QueryChannelRtmMessageAck queryChannelRtmMsgAck = (QueryChannelRtmMessageAck) msg;
            // Example: with the cursor at 100, a query up to 120 is sent and the cursor moves to
            // 120. An ack with maxMsgId 120, while lastMessageId is 110, then sets lastMessageId
            // to 120 and the cursor to 121. An empty or older batch leaves both unchanged.
            if (queryChannelRtmMsgAck.result == 0 && queryChannelRtmMsgAck.rtmMessages.size() > 0 && queryChannelRtmMsgAck.maxMsgId >= lastMessageId) {
            	lastMessageId = queryChannelRtmMsgAck.maxMsgId;
            	queryRtmMessageID = queryChannelRtmMsgAck.maxMsgId + 1;
            	Logger.debug(TAG, "ACK: update lastMessageId to " + queryRtmMessageID);
            }
            
            return queryChannelRtmMsgAck;
        } else if (cmdcode == ReportJoinedChannelAck.MSGCODE && msg instanceof ReportJoinedChannelAck) {
            Logger.debug(TAG, "find ReportSelfChannelInfoAck message");
            
            return msg;
        }
        
        return msg;
    }

	/**
	 * One-shot: the entry is removed on lookup, so a second call for the same sno returns null.
	 */
	@Override
	public String findClientMsgIdForGroupChat(String snoStr) {
		if(mGroupChatSendMap.containsKey(snoStr)){
			String clientMsgId = mGroupChatSendMap.get(snoStr);
			mGroupChatSendMap.remove(snoStr);
			return clientMsgId;
		}
		return null;
	}
	
	/**
	 * Fetches the RTM range announced by a refresh notify. On a failure queryRtmMessageID goes
	 * back to the value saved for that request, and it retries once after 200 ms with isNeedretry
	 * false. If that retry also fails, the login callback is told.
	 */
	private void queryRtmMsgProxy(final ChannelRtmRefreshNotify rtmNotifyMsg, final long startMsgId, final long endMsgId, final boolean isNeedretry) {
		
		// The data model is used only if the request must be cached. Its id joins channel and
		// latest id with a dot, so channel 7 and id 120 give "7.120"; the cache refuses a model
		// without a clientMsgId.
		QueryRtmMsgDataModel queryRtmMsgDataModel = new QueryRtmMsgDataModel();
        QueryChannelRtmMessage queryChannelRtmMsg = new QueryChannelRtmMessage();
        queryChannelRtmMsg.channelId = rtmNotifyMsg.channelId;
        queryChannelRtmMsg.startMsgId = startMsgId;
        queryChannelRtmMsg.endMsgId = endMsgId;
        queryRtmMsgDataModel.setQueryChannelRtmMessage(queryChannelRtmMsg);
        queryRtmMsgDataModel.setClientMsgId(rtmNotifyMsg.channelId + "." + rtmNotifyMsg.latestMsgId);
		final HwMResultCallback<QueryChannelRtmMessageAck> callback = new HwMResultCallback<QueryChannelRtmMessageAck>() {			
			@Override
            public void onSuccess(String sno, final QueryChannelRtmMessageAck queryChannelRtmMsgAck) {
				Logger.debug(TAG,"QueryChannelRtmMessage " + sno + " handle successfully, get " + 
	            		queryChannelRtmMsgAck.msgTotlCount + " messages, maxMsgID="
	            		+ queryChannelRtmMsgAck.maxMsgId + ", minMsgID=" + queryChannelRtmMsgAck.minMsgId);
				
				// Messages reach onReceiveRtmMessage on a message thread; a success with an empty
				// batch delivers nothing.
				if (queryChannelRtmMsgAck.rtmMessages != null && queryChannelRtmMsgAck.rtmMessages.size() > 0) {
            	ThreadManager.getInstance().addMessageThread(new Runnable() {
                    @Override
                    public void run() {
                		if(queryChannelRtmMsgAck.maxMsgId > lastMessageId){
                			lastMessageId = queryChannelRtmMsgAck.maxMsgId;
                		}
                		
		                HwMListener listener = mProxy.getHwMListener();
						if (listener != null) {
							listener.onReceiveRtmMessage(queryChannelRtmMsgAck);
						
						}
                    	}
                	});
				}
				
				// A success drops the saved cursor, leaving the cursor where the send or the ack
				// put it.
				if (sno != null) {
					cacheQueryRtmMessageID.remove(sno);
				}
				
            }
	
			@Override
	        public void onFailure(String sno, int errid, String desc) {
				Logger.error(TAG,"Receive ChannelRtmRefreshNotify,but " + "QueryChannelRtmMessage sno:" + sno + " error:" + errid+ ","+desc);
				// Refused for want of a login, the first attempt is cached below and sent after
				// login, so it is neither retried nor reported here.
				if (isNeedretry && "-1".equals(sno) && errid == HwMCommonDefines.ERROR_NOT_LOGIN) {
					return;
				}
				// Each attempt puts back the cursor it moved; a retry moves it again.
				if (sno != null && cacheQueryRtmMessageID.containsKey(sno)) {
					queryRtmMessageID = cacheQueryRtmMessageID.get(sno);  
					cacheQueryRtmMessageID.remove(sno);
				}
				
				if ( isNeedretry ) {
					ThreadManager.getInstance().addToFixedThreadPool(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(200);
							} catch (Exception e) {
							}
							
							queryRtmMsgProxy(rtmNotifyMsg, startMsgId, endMsgId, false);
						}
					});
				} else {
                    if (mLoginCallBack != null) {
                        mLoginCallBack.onQueryRtmMessageFailed(errid,desc);
                    }
				}
            }
        };
        
        // hwMQueryChannelRtmMessage calls callback.onFailure before returning when it refuses a
        // request, so the failure handling above may already have run by the time sNo is checked.
        String sNo = this.hwMQueryChannelRtmMessage(rtmNotifyMsg.channelId, startMsgId, endMsgId, QUERY_RTM_MSG_TIMEOUT, callback);
        
        // A first attempt refused with "-1" is cached for sending after login.
        if (sNo.equals("-1") && isNeedretry) {
	        Logger.error(TAG, "Receive ChannelRtmRefreshNotify,but " + "QueryChannelRtmMessage error: sno -1,wait for relogin");
	        HwMCacheMessageDataModel cacheMessageDataModel = new HwMCacheMessageDataModel(queryRtmMsgDataModel, callback);
        	insertMessageToCacheList(cacheMessageDataModel);
        }
        
        // The cursor only moves forward, and only after a real sno: with the cursor at 100 and
        // endMsgId 120, 100 is saved under the sno and the cursor becomes 120. An endMsgId of 0,
        // or one at or below the cursor, leaves the cursor unchanged and saves nothing.
        if (!sNo.equals("-1")) {
        	if (endMsgId != 0 && endMsgId > this.queryRtmMessageID) {
        		cacheQueryRtmMessageID.put(sNo, this.queryRtmMessageID);
        		Logger.debug(TAG, "update query message id from "  + this.queryRtmMessageID + " to " + endMsgId);
        		this.queryRtmMessageID = endMsgId;
        	} 
        }
        
	}
	
	/**
	 * When the message carries no sender name, the notify's receiver field is used as both sender
	 * name and native name.
	 */
	private ChatNotify rtmMessageNotifyToChatNotify(RtmMessageNotify msg) {
		ChatNotify chatNotify = new ChatNotify();
		chatNotify.sender = msg.sender;
		chatNotify.receiver = msg.receiver;
		chatNotify.chatType = msg.msgType;
		chatNotify.imChat = hwMRtmMessageToChatInfo(msg.rtmMessage);
		if (null == chatNotify.imChat.senderName){
			chatNotify.imChat.senderName = chatNotify.receiver;
	        chatNotify.imChat.senderNativeName = chatNotify.receiver;
		}
		
		return chatNotify;
	}
	
	/**
	 * Public converter; fields the RTM message lacks get fixed defaults. An exception is logged,
	 * and the ChatInfo filled so far is returned. KEY_PRIVATE_ACCOUNTS is split on commas ("a,b"
	 * gives [a, b]), but only when KEY_IS_PRIVATE_MSG is exactly "1".
	 */
	public ChatInfo hwMRtmMessageToChatInfo(RtmMessage rtmMessage) {
		ChatInfo chatInfo = new ChatInfo();
		
		try
		{
			chatInfo.msgId = rtmMessage.msgId;
			chatInfo.userAccount = rtmMessage.sender;
			chatInfo.chatType = rtmMessage.msgType;
			chatInfo.receiverAccount = rtmMessage.receiver;
			chatInfo.groupId = rtmMessage.channelId;
			chatInfo.chatContentType = rtmMessage.contentType;
			chatInfo.content = rtmMessage.textContent;	
			chatInfo.appId = "";
			chatInfo.solidContent  = "";
			
			if (rtmMessage.messageOptions.get(HwMCommonDefines.KEY_SEND_DEVICE_TYPE) != null) {
				chatInfo.msgExt = "{\"senderDeviceType\":" + rtmMessage.messageOptions.get(HwMCommonDefines.KEY_SEND_DEVICE_TYPE) + "}";
	        } else { 
	        	chatInfo.msgExt = "";
	        }
			
			chatInfo.serverSendTime = rtmMessage.serverSendTime;
			chatInfo.isAutoReply = 0;
			chatInfo.isAt = 0;
			chatInfo.chatAtInfo = new ChatAtInfo();
			chatInfo.isAppMsg = 0;
			chatInfo.appServiceInfo = new ChatSenderAppInfo();
			chatInfo.clientSendTime = 0L;
			
			chatInfo.senderName = rtmMessage.messageOptions.get(HwMCommonDefines.KEY_SENDER_NAME);
			chatInfo.senderNativeName = rtmMessage.messageOptions.get(HwMCommonDefines.KEY_SENDER_NATIVE_NAME);
			chatInfo.groupName = "";
			chatInfo.groupType = 0;
			chatInfo.pushExtData = ""; 
			if (rtmMessage.messageOptions.get(HwMCommonDefines.KEY_IS_PRIVATE_MSG) != null &&  rtmMessage.messageOptions.get(HwMCommonDefines.KEY_IS_PRIVATE_MSG).equals("1")) {
				chatInfo.isPrivateChat = 1;
				if (rtmMessage.messageOptions.get(HwMCommonDefines.KEY_PRIVATE_ACCOUNTS) != null) {
					chatInfo.chatPrivateInfo.PrivateAccounts =  new ArrayList<String>(Arrays.asList(rtmMessage.messageOptions.get(HwMCommonDefines.KEY_PRIVATE_ACCOUNTS).split(",")));
				}
			} else {
				chatInfo.isPrivateChat = 0;
			}
			chatInfo.isMeetingMsg = 1;
		} catch (Exception e) {
			Logger.error(TAG, "Transfer Rtm message to chat info error：" + e.toString());
		}
		
		return chatInfo;
	}
	
	/**
	 * Copies result, description, server message id and clientMsgId; the other GroupChatAck fields
	 * keep their defaults.
	 */
	private GroupChatAck channelRTMAckToGroupChatack(ChannelRTMAck msg) {
		GroupChatAck groupChatAck = new GroupChatAck();
		groupChatAck.result = msg.result;
		groupChatAck.resultDesc = msg.resultDesc;
		groupChatAck.messageId = msg.msgId;
		groupChatAck.clientMsgId = msg.clientMsgId; 
		
		return groupChatAck;
	}
	
	/**
	 * Copies the same four fields as channelRTMAckToGroupChatack, read from the control-message
	 * ack.
	 */
	private GroupChatAck channelControlRTMAckToGroupChatack(ChannelControlRTMAck msg) {
		GroupChatAck groupChatAck = new GroupChatAck();
		groupChatAck.result = msg.result;
		groupChatAck.resultDesc = msg.resultDesc;
		groupChatAck.messageId = msg.msgId;
		groupChatAck.clientMsgId = msg.clientMsgId; 
		
		return groupChatAck;
	}
}
