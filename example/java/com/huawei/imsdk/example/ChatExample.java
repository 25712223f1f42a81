/*
 * Runs one HwMClient through a fixed order: init, login, one group text, one history query, then
 * logout. Each asynchronous step blocks on a CountDownLatch that its callback counts down, so the
 * next call starts only after an answer or a 15 second timeout. The login latch is a field because
 * the inner Printer, which gets every login-time event, is the one that releases it. The send and
 * query latches are local and are released on failure as well as on success, so the flow always
 * goes on to the next step.
 */
package com.huawei.imsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.huawei.imsdk.HwMClient;
import com.huawei.imsdk.HwMCommonUtils;
import com.huawei.imsdk.HwMLoginCallBack;
import com.huawei.imsdk.HwMResultCallback;
import com.huawei.imsdk.HwMServerInfo;
import com.huawei.imsdk.HwMUserInfo;
import com.huawei.imsdk.msg.chat.GroupChatAck;
import com.huawei.imsdk.msg.data.ChatInfo;
import com.huawei.imsdk.msg.data.DeviceInfo;
import com.huawei.imsdk.msg.msg.QueryRoamingMsgAck;
import com.huawei.imsdk.msg.rtm.QueryChannelRtmMessageAck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example app, run by Robolectric as its host: it logs in to the server that the system properties
 * name (example.host, example.port, example.cert, example.account, example.token), sends a text to
 * the group example.group, asks for that group's history, prints every result and every message
 * received, and logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
    /**
     * Only Printer.onLoginSuccess counts this down; a login error leaves run waiting the full 15
     * seconds before it gives up.
     */
    private final CountDownLatch loggedIn = new CountDownLatch(1);

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the device's network is up
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadow makes the active network a connected Wi-Fi link, so any
        // connectivity check the client makes sees a network while running off-device.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));

        String account = System.getProperty("example.account", "alice");
        // A non-numeric example.group throws NumberFormatException here, before the client is
        // touched.
        long group = Long.parseLong(System.getProperty("example.group", "1"));
        HwMClient client = HwMClient.getInstance();
        // Init has to come before login; the log file defaults to a path under target/.
        client.hwMInit(context, 1, System.getProperty("example.log", "target/example.log"), false, 3);
        // Login is asynchronous: this returns at once and the outcome reaches Printer. Run waits
        // 15 seconds on the latch, which is longer than the 10000 passed here.
        client.hwMLoginMsgServer(
                new HwMServerInfo(System.getProperty("example.host", "127.0.0.1"),
                        Integer.parseInt(System.getProperty("example.port", "9443")),
                        System.getProperty("example.cert", "stubs/assets/cert/ce275665.0")),
                new HwMUserInfo(account, account, System.getProperty("example.token", "alice-token"), "1",
                        "example-device", "EN", "example", (byte) 1),
                10000, new Printer());
        // On timeout run returns without logging out.
        if (!loggedIn.await(15, TimeUnit.SECONDS)) {
            System.out.println("not logged in");
            return;
        }

        CountDownLatch sent = new CountDownLatch(1);
        // isP2P false with an empty target list sends to the whole group rather than as a private
        // message.
        client.hwMSendTxtMessage(group, "hello from " + account, 10000, false, Collections.<String>emptyList(),
                new HwMResultCallback<GroupChatAck>() {
                    @Override
                    public void onSuccess(String msgId, GroupChatAck ack) {
                        System.out.println("sent " + msgId + ": message id " + ack.messageId);
                        sent.countDown();
                    }

                    @Override
                    public void onFailure(String msgId, int errorCode, String errorDesc) {
                        System.out.println("send failed " + msgId + ": " + errorCode + " " + errorDesc);
                        sent.countDown();
                    }
                });
        // The result of await is ignored, so after a timeout the query is still sent.
        sent.await(15, TimeUnit.SECONDS);

        CountDownLatch queried = new CountDownLatch(1);
        // As GroupChatTest shows, a start id of 0 with direction 0 asks for the newest messages,
        // here at most 20, listed oldest first.
        client.hwMQueryHistoryMessages(group, 0, 20, 0, 10000, new HwMResultCallback<QueryRoamingMsgAck>() {
            @Override
            public void onSuccess(String msgId, QueryRoamingMsgAck ack) {
                System.out.println("history of group " + group + ": " + ack.msgTotalCount + " messages");
                for (ChatInfo info : ack.chatInfoList) {
                    System.out.println("  " + info.msgId + " " + info.userAccount + ": "
                            + HwMCommonUtils.transChatInfoContentToNormalString(info.content));
                }
                queried.countDown();
            }

            @Override
            public void onFailure(String msgId, int errorCode, String errorDesc) {
                System.out.println("history failed: " + errorCode + " " + errorDesc);
                queried.countDown();
            }
        });
        queried.await(15, TimeUnit.SECONDS);

        // Logout returns before the session ends (LoginTest polls for the status to change), so
        // the short pause gives it time before run returns.
        client.hwMLogoutMsgServer();
        Thread.sleep(500);
        System.out.println("logged out");
    }

    /**
     * Inner (non-static) so it can reach loggedIn. Apart from onLoginSuccess, every callback only
     * prints.
     */
    private class Printer implements HwMLoginCallBack {
        @Override
        public void onLoginSuccess() {
            System.out.println("login success");
            loggedIn.countDown();
        }

        @Override
        public void onLoginError(int errorCode, String errorDesc) {
            // Does not count down loggedIn, so run waits out its timeout.
            System.out.println("login error: " + errorCode + " " + errorDesc);
        }

        @Override
        public void onReceiveTextMessage(ChatInfo info) {
            System.out.println("received from " + info.userAccount + ": "
                    + HwMCommonUtils.transChatInfoContentToNormalString(info.content));
        }

        @Override
        public void onReceiveKickoutNotify(DeviceInfo device, long time, int cause) {
            System.out.println("kicked out by " + device.deviceName);
        }

        @Override
        public void onReLoginSuccess(long lastMessageId) {
            System.out.println("logged in again, last message id " + lastMessageId);
        }

        @Override
        public void onReLoginFail(int errorCode, String errorDesc) {
            System.out.println("relogin failed: " + errorCode + " " + errorDesc);
        }

        @Override
        public void onReceiveRtmMessage(QueryChannelRtmMessageAck ack) {
            System.out.println("received " + ack.msgTotlCount + " channel messages");
        }

        @Override
        public void onQueryRtmMessageFailed(int errorCode, String errorDesc) {
            System.out.println("channel query failed: " + errorCode + " " + errorDesc);
        }
    }
}
