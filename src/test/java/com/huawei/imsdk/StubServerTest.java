/*
 * Runs each Robolectric test against a fresh StubMessageServer on a free loopback port that knows
 * three accounts, with the shadowed network reported as connected Wi-Fi. Tests create clients
 * through newClient so that stopAll can destroy every one of them before the server stops. Events
 * turns each login callback, and any result callback made by result(), into a queue entry of a
 * name and its arguments. Tests then block on that queue with await or comes.
 */
package com.huawei.imsdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


import com.huawei.imsdk.msg.data.ChatInfo;
import com.huawei.imsdk.msg.data.DeviceInfo;
import com.huawei.imsdk.msg.rtm.QueryChannelRtmMessageAck;
import com.huawei.imsdk.stub.StubMessageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Base of the tests that run clients against the stand-in message server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {
    /**
     * Relative path, so it is resolved against the working directory of the test run; login passes
     * it as the certificate of the server address.
     */
    static final String CERT = "stubs/assets/cert/ce275665.0";

    Context context;
    StubMessageServer server;
    /**
     * Holds every client made by newClient, so that stopAll can destroy them all.
     */
    private final List<HwMClient> clients = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        setNetwork(true);
        // Port 0 lets the server pick any free port, which login reads back through
        // server.getPort().
        server = new StubMessageServer(0, tokens());
        server.start();
    }

    @After
    public void stopAll() throws Exception {
        // Clients are destroyed first; server.stop() then also closes any links that are still
        // open.
        for (HwMClient client : clients) {
            client.hwMDestroy();
        }
        server.stop();
    }

    /**
     * Builds a new map on each call, and the same contents feed both the server and login. A login
     * for any other account gets a null token.
     */
    static Map<String, String> tokens() {
        Map<String, String> tokens = new HashMap<>();
        tokens.put("alice", "alice-token");
        tokens.put("bob", "bob-token");
        tokens.put("carol", "carol-token");
        return tokens;
    }

    void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is always marked available, and only its connected flag follows the
        // argument.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /**
     * Derives every text field from the account. For example, "alice" gives name "alice-name",
     * device "alice-device" and phone "alice-phone".
     */
    static HwMUserInfo user(String account, String token) {
        return new HwMUserInfo(account, account + "-name", token, "1", account + "-device", "EN",
                account + "-phone", (byte) 1);
    }

    HwMClient newClient(String logPath, boolean autoReconnect) {
        HwMClient client = new HwMClient();
        clients.add(client);
        client.hwMInit(context, 0, logPath, autoReconnect, 2);
        return client;
    }

    /** Logs a new client in and waits for the success. */
    Events login(String account) throws InterruptedException {
        // No log path and no auto reconnect.
        HwMClient client = newClient(null, false);
        Events events = new Events(client);
        client.hwMLoginMsgServer(new HwMServerInfo("127.0.0.1", server.getPort(), CERT),
                user(account, tokens().get(account)), 10000, events);
        // Fails the test if loginSuccess does not come within 15 s. The returned Events keeps
        // receiving later callbacks.
        events.await("loginSuccess");
        return events;
    }

    /**
     * Records every callback as a name and its arguments, in order.
     */
    static class Events implements HwMLoginCallBack {
        final HwMClient client;
        /**
         * Callbacks can come from other threads, so a thread-safe blocking queue is used. Element
         * 0 of each entry is the event name.
         */
        final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

        Events(HwMClient client) {
            this.client = client;
        }

        void add(Object... event) {
            queue.add(event);
        }

        /** Waits for the next event of that name, skipping others; fails after 15 s. */
        Object[] await(String name) throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                // Polls in 100 ms slices so that the deadline is checked. Entries with other names
                // are removed and lost, so a later await for them will not find them.
                Object[] event = queue.poll(100, TimeUnit.MILLISECONDS);
                if (event != null && event[0].equals(name)) {
                    return event;
                }
            }
            // Always fails here, with the message "no " plus the name. The return after it is only
            // there for the compiler.
            assertNotNull("no " + name, null);
            return null;
        }

        /** Whether an event of that name comes within the given time. */
        boolean comes(String name, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                // As in await, every entry polled here is consumed, including a matching one. For
                // example, comes("kickout", 500) drains the queue for up to 500 ms and then gives
                // false.
                Object[] event = queue.poll(50, TimeUnit.MILLISECONDS);
                if (event != null && event[0].equals(name)) {
                    return true;
                }
            }
            return false;
        }

        <T> HwMResultCallback<T> result(String name) {
            // The name gets a suffix. For example, result("send") records "sendSuccess" with msgId
            // and result, or "sendFailure" with msgId, code and description, ready for await.
            return new HwMResultCallback<T>() {
                @Override
                public void onSuccess(String msgId, T result) {
                    add(name + "Success", msgId, result);
                }

                @Override
                public void onFailure(String msgId, int errorCode, String errorDesc) {
                    add(name + "Failure", msgId, errorCode, errorDesc);
                }
            };
        }

        @Override
        public void onLoginSuccess() {
            add("loginSuccess");
        }

        @Override
        public void onLoginError(int errorCode, String errorDesc) {
            add("loginError", errorCode, errorDesc);
        }

        @Override
        public void onReceiveTextMessage(ChatInfo messageInfo) {
            add("text", messageInfo);
        }

        @Override
        public void onReceiveKickoutNotify(DeviceInfo deviceInfo, long operateTime, int kickoutCause) {
            add("kickout", deviceInfo, operateTime, kickoutCause);
        }

        @Override
        public void onReLoginSuccess(long lastMessageId) {
            add("reLoginSuccess", lastMessageId);
        }

        @Override
        public void onReLoginFail(int errorCode, String errorDesc) {
            add("reLoginFail", errorCode, errorDesc);
        }

        @Override
        public void onReceiveRtmMessage(QueryChannelRtmMessageAck rtmMessageAck) {
            add("rtm", rtmMessageAck);
        }

        @Override
        public void onQueryRtmMessageFailed(int errorCode, String errorDesc) {
            add("rtmQueryFailed", errorCode, errorDesc);
        }
    }
}
