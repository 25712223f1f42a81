/*
 * Tests what happens to a logged-in session: a second device kicking the first, relogin after a
 * dropped link, relogin giving up, a refused token held until refreshed, SNI name changes,
 * reconnection when the network comes back, and destroy. Helpers poll for a condition, restart the
 * stub server on the same port with new tokens, and deliver a connectivity broadcast at once.
 */
package com.huawei.imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.huawei.imsdk.msg.data.DeviceInfo;
import com.huawei.imsdk.stub.StubMessageServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

public class SessionTest extends StubServerTest {

    /**
     * Polls every 20 ms for up to 10 seconds, then asserts the condition, so a timeout fails the
     * test.
     */
    private void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void restartServer(Map<String, String> tokens) throws Exception {
        // Reusing the port lets the client's relogin reach the new server at the address it
        // already has.
        int port = server.getPort();
        server.stop();
        server = new StubMessageServer(port, tokens);
        server.start();
    }

    private void sendBroadcast() {
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Broadcasts are delivered on the main looper; idling it runs the receiver before the
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void secondLoginKicksTheFirst() throws Exception {
        Events first = login("bob");
        HwMClient client = newClient(null, false);
        Events second = new Events(client);
        // Same account from another device id and type (3). The first client gets a kickout naming
        // that device and its status becomes 7.
        client.hwMLoginMsgServer(new HwMServerInfo("127.0.0.1", server.getPort(), CERT),
                new HwMUserInfo("bob", "Bob", "bob-token", "1", "tablet-id", "EN", "tablet", (byte) 3), 10000, second);
        second.await("loginSuccess");

        DeviceInfo operator = (DeviceInfo) first.await("kickout")[1];
        assertEquals("tablet-id", operator.deviceId);
        assertEquals(3, operator.deviceType);
        assertEquals(7, first.client.currentLoginStatus());
    }

    @Test
    public void lostLinkLogsInAgain() throws Exception {
        Events alice = login("alice");
        // Dropping every link makes the client log in again by itself, after which sends work.
        server.closeAllLinks();
        alice.await("reLoginSuccess");
        assertEquals(6, alice.client.currentLoginStatus());
        alice.client.hwMSendTxtMessage(9, "back", 5000, false, Collections.<String>emptyList(), alice.result("send"));
        alice.await("sendSuccess");
    }

    @Test
    public void reloginUntilRetriesAreUsedUp() throws Exception {
        Events alice = login("alice");
        // With no server, relogin gives up with 1007 and the status goes back to 0.
        server.stop();
        assertEquals(1007, alice.await("reLoginFail")[1]);
        assertEquals(0, alice.client.currentLoginStatus());
    }

    @Test
    public void refusedTokenIsNotRetriedUntilRefreshed() throws Exception {
        Events alice = login("alice");
        Map<String, String> tokens = tokens();
        tokens.put("alice", "new-token");
        restartServer(tokens);
        // The restarted server refuses the old token with 1105. The client makes no further
        // attempt for 1.5 seconds until refreshLoginToken supplies the new one, which triggers
        // relogin.
        assertEquals(1105, alice.await("loginError")[1]);
        assertFalse(alice.comes("reLoginSuccess", 1500));
        assertFalse(server.isLoggedIn("alice"));

        alice.client.refreshLoginToken("new-token");
        alice.await("reLoginSuccess");
        assertTrue(server.isLoggedIn("alice"));
    }

    @Test
    public void refreshSniServiceName() throws Exception {
        Events alice = login("alice");
        // Changing the SNI name reconnects and reports loginSuccess. "localhost" matches the
        // server certificate, while a name the certificate lacks fails with 1007.
        alice.client.refreshSniServiceName("localhost");
        alice.await("loginSuccess");
        assertEquals(6, alice.client.currentLoginStatus());

        alice.client.refreshSniServiceName("not-in-the-certificate.example");
        assertEquals(1007, alice.await("loginError")[1]);
    }

    @Test
    public void autoReconnectWhenTheNetworkComesBack() throws Exception {
        // The second argument is true here, unlike the other tests, and enables reconnecting on a
        // network change.
        HwMClient client = newClient(null, true);
        Events alice = new Events(client);
        client.hwMLoginMsgServer(new HwMServerInfo("127.0.0.1", server.getPort(), CERT),
                user("alice", "alice-token"), 10000, alice);
        alice.await("loginSuccess");
        // the receiver gets the current state when it registers, and skips it
        waitUntil(() -> !shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        sendBroadcast();

        // With the network down, the dropped link leaves status 0 and no relogin within a second.
        setNetwork(false);
        server.closeAllLinks();
        waitUntil(() -> client.currentLoginStatus() == 0);
        assertFalse(alice.comes("reLoginSuccess", 1000));

        setNetwork(true);
        // Once the network is back, a broadcast is what starts the relogin.
        sendBroadcast();
        alice.await("reLoginSuccess");
        assertTrue(server.isLoggedIn("alice"));
    }

    @Test
    public void destroyEndsTheLink() throws Exception {
        Events alice = login("alice");
        // Destroy ends the session on the server side; the server drops alice within 10 seconds.
        alice.client.hwMDestroy();
        waitUntil(() -> !server.isLoggedIn("alice"));
    }
}
