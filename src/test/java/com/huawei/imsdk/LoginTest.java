/*
 * Tests login against the stub server, including the certificate given, left empty (bundled file
 * copied to app storage) or from another CA. startLogin fires the login and returns, so each test
 * awaits the event it expects. Tests also cover logout, a wrong token, and log file output from
 * init and hwMInitLogger. A successful login shows currentLoginStatus 6 and a finished logout
 * shows 7.
 */
package com.huawei.imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.imsdk.log.Logger;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class LoginTest extends StubServerTest {

    /**
     * Returns before the login finishes.
     */
    private Events startLogin(String account, String token, String certPath) {
        HwMClient client = newClient(null, false);
        Events events = new Events(client);
        client.hwMLoginMsgServer(new HwMServerInfo("127.0.0.1", server.getPort(), certPath),
                user(account, token), 10000, events);
        return events;
    }

    @Test
    public void loginWithCertificateFile() throws Exception {
        Events alice = startLogin("alice", "alice-token", CERT);
        alice.await("loginSuccess");
        assertEquals(6, alice.client.currentLoginStatus());
        assertTrue(server.isLoggedIn("alice"));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        Events alice = login("alice");
        alice.client.hwMLogoutMsgServer();
        long end = System.currentTimeMillis() + 5000;
        // Logout is asynchronous, so this polls for up to 5 seconds until the server drops alice
        // and the status reaches 7.
        while ((server.isLoggedIn("alice") || alice.client.currentLoginStatus() != 7)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(7, alice.client.currentLoginStatus());
        assertFalse(server.isLoggedIn("alice"));
    }

    @Test
    public void wrongTokenIsRefused() throws Exception {
        Events alice = startLogin("alice", "not-the-token", CERT);
        // The stub server's refusal of the token surfaces as login error 1105.
        assertEquals(1105, alice.await("loginError")[1]);
        assertFalse(server.isLoggedIn("alice"));
    }

    @Test
    public void emptyCertificatePathUsesBundledCertificate() throws Exception {
        // With an empty path the client uses the bundled ce275665.0, which it copies into the
        // app's files directory.
        Events alice = startLogin("alice", "alice-token", "");
        alice.await("loginSuccess");
        assertTrue(new File(context.getFilesDir(), "ce275665.0").exists());
    }

    @Test
    public void certificateNotTheServersFails() throws Exception {
        // A CA that did not sign the server's certificate fails the TLS handshake, reported as
        // 1007 like a refused connection.
        Events alice = startLogin("alice", "alice-token", "src/test/resources/other-ca.pem");
        assertEquals(1007, alice.await("loginError")[1]);
        assertFalse(server.isLoggedIn("alice"));
    }

    @Test
    public void initWithLogPathWritesLines() throws Exception {
        File log = new File(context.getFilesDir(), "logs/imsdk.log");
        // Passing a log path to init writes the "hwMInit success" line into that file.
        newClient(log.getPath(), false);
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("hwMInit success"));

        File errorsOnly = new File(context.getFilesDir(), "errors.log");
        // After re-initialising at level 3, the error line is written in "E/tag: message" form and
        // the info line is not.
        HwMClient.hwMInitLogger(3, errorsOnly.getPath());
        Logger.info("LoginTest", "an info line");
        Logger.error("LoginTest", "an error line");
        text = new String(Files.readAllBytes(errorsOnly.toPath()));
        assertTrue(text, text.contains("E/LoginTest: an error line") && !text.contains("an info line"));
    }
}
