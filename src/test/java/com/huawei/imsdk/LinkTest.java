/*
 * Two failures at the link level. One is a login to a port with no listener. The other drives
 * ECSProxy directly, with a listener that only records connect events, and sends a request the
 * stub server answers with an error status.
 */
package com.huawei.imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.imsdk.msg.data.ChatInfo;
import com.huawei.imsdk.msg.data.DeviceInfo;
import com.huawei.imsdk.msg.rtm.ChannelRtmRefreshNotify;
import com.huawei.imsdk.msg.rtm.QueryChannelRtmMessageAck;

import org.junit.Test;

import java.net.ServerSocket;

/**
 * The native link's error paths, through ECSProxy and HwMClient.
 */
public class LinkTest extends StubServerTest {

    @Test
    public void refusedConnectionIsALoginError() throws Exception {
        // Binding port 0 and closing the socket at once yields a local port with nothing
        // listening, so the connect is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HwMClient client = newClient(null, false);
        Events events = new Events(client);
        client.hwMLoginMsgServer(new HwMServerInfo("127.0.0.1", closedPort, CERT), user("alice", "alice-token"),
                5000, events);
        // A refused connection is reported as login error 1007, and the status drops back to 0.
        assertEquals(1007, events.await("loginError")[1]);
        assertEquals(0, client.currentLoginStatus());
    }

    @Test
    public void answerWithAnErrorStatusFailsTheRequest() throws Exception {
        // The proxy is wired by hand in this order: ack listener, init, then startProxy. Events
        // with a null client only records what the listener and the result callback pass to it.
        ECSProxy proxy = new ECSProxy();
        Events events = new Events(null);
        proxy.setAckListener(newClient(null, false));
        proxy.init(context, 0, null);
        proxy.startProxy(context, "127.0.0.1", String.valueOf(server.getPort()), CERT, "", 5000, new HwMListener() {
            @Override
            public void onConnectSuccess() {
                events.add("connected");
            }

            @Override
            public void onConnectError(int errorCode, String errorMessage) {
                events.add("connectError", errorCode);
            }

            @Override
            public void onReceiveTextMessage(ChatInfo messageInfo) {
            }

            @Override
            public void onReceiveKickoutNotify(DeviceInfo deviceInfo, long operateTime, int kickoutCause) {
            }

            @Override
            public void onReceiveRtmMessage(QueryChannelRtmMessageAck rtmMessageAck) {
            }

            @Override
            public void onReceiveRtmNotify(ChannelRtmRefreshNotify channelRtmRefreshNotify) {
            }
        });
        events.await("connected");
        assertTrue(proxy.isProxyConnected());
        // Type 0x4444 gets an error status from the stub server. The failure's msgId is the
        // sequence number sendMessage returned, as a string, and the code is 1502.
        long sno = proxy.sendMessage("{}", 0x4444, 5000, events.result("request"));
        Object[] failure = events.await("requestFailure");
        assertEquals(String.valueOf(sno), failure[1]);
        assertEquals(1502, failure[2]);
        // No HwMClient owns this proxy, so the test shuts it down itself.
        proxy.unInit();
    }
}
