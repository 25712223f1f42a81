/*
 * Tests group text chat against the stub server: delivery with the sender's display name, group 0
 * standing for the group of an injected meeting message, private messages to listed targets, and
 * resend. Further cases cover messages queued before login, clearing that queue, history paging
 * and its errors. Most tests log in two or three clients and read the receiver's events, with the
 * send helper returning the sender's ack.
 */
package com.huawei.imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.imsdk.msg.chat.GroupChatAck;
import com.huawei.imsdk.msg.data.ChatInfo;
import com.huawei.imsdk.msg.msg.QueryRoamingMsgAck;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupChatTest extends StubServerTest {
    private static final long GROUP = 77;

    /**
     * Waits for sendSuccess and returns its GroupChatAck, found at index 2.
     */
    private static GroupChatAck send(Events from, String text, boolean isP2P, List<String> targets)
            throws InterruptedException {
        from.client.hwMSendTxtMessage(GROUP, text, 5000, isP2P, targets, from.result("send"));
        return (GroupChatAck) from.await("sendSuccess")[2];
    }

    @Test
    public void textReachesTheGroupWithDisplayName() throws Exception {
        Events alice = login("alice");
        Events bob = login("bob");
        alice.client.modifyDisplayName("Alice A.");
        // Markup and quote characters check that the text comes back unchanged.
        GroupChatAck ack = send(alice, "hello <b> & 'you'", false, Collections.<String>emptyList());

        ChatInfo received = (ChatInfo) bob.await("text")[1];
        // The receiver's content is compared only after transChatInfoContentToNormalString, which
        // must return the exact text sent.
        assertEquals("hello <b> & 'you'", HwMCommonUtils.transChatInfoContentToNormalString(received.content));
        assertEquals("Alice A.", received.senderName);
        assertEquals("alice", received.userAccount);
        assertEquals(ack.messageId, received.msgId);
        // Sender and receiver both move their last message id to the acked id.
        assertEquals(ack.messageId, alice.client.getLastMessageId());
        assertEquals(ack.messageId, bob.client.getLastMessageId());
    }

    @Test
    public void textToGroupZeroGoesToTheMeetingGroup() throws Exception {
        Events alice = login("alice");
        Events bob = login("bob");
        // Injects a type 0x135F message carrying groupInfo.groupId 77, after which group id 0 in a
        // send is delivered to group 77.
        alice.client.handleReceiveMsg(0x135F, "{\"groupInfo\":{\"groupId\":" + GROUP + "}}");
        alice.client.hwMSendTxtMessage(0, "to the meeting", 5000, false, Collections.<String>emptyList(),
                alice.result("send"));
        alice.await("sendSuccess");
        assertEquals(GROUP, ((ChatInfo) bob.await("text")[1]).groupId);
    }

    @Test
    public void privateMessageReachesOnlyItsTarget() throws Exception {
        Events alice = login("alice");
        Events bob = login("bob");
        Events carol = login("carol");
        // isP2P true with target "bob" delivers to bob with isPrivateChat 1, while carol gets
        // nothing within a second.
        send(alice, "for bob only", true, Collections.singletonList("bob"));

        ChatInfo received = (ChatInfo) bob.await("text")[1];
        assertEquals(1, received.isPrivateChat);
        assertFalse(carol.comes("text", 1000));
    }

    @Test
    public void resendKeepsClientMsgIdAndMessageId() throws Exception {
        Events alice = login("alice");
        GroupChatAck first = send(alice, "once", false, Collections.<String>emptyList());
        // Resending with the first clientMsgId returns that clientMsgId and the same server
        // messageId, not a new message.
        alice.client.hwMReSendTxtMessage(GROUP, "once", first.clientMsgId, 5000, alice.result("resend"));
        Object[] resent = alice.await("resendSuccess");
        assertEquals(first.clientMsgId, resent[1]);
        assertEquals(first.messageId, ((GroupChatAck) resent[2]).messageId);
    }

    @Test
    public void textSentBeforeLoginIsSentAfterIt() throws Exception {
        // A client that has not logged in keeps the send. It goes out after login, and the
        // callback carries the clientMsgId the send call returned.
        HwMClient client = newClient(null, false);
        Events alice = new Events(client);
        ChatMessageDataModel sent = client.hwMSendTxtMessage(GROUP, "early", 5000, false,
                Collections.<String>emptyList(), alice.result("send"));
        client.hwMLoginMsgServer(new HwMServerInfo("127.0.0.1", server.getPort(), CERT),
                user("alice", "alice-token"), 10000, alice);
        Object[] done = alice.await("sendSuccess");
        assertEquals(sent.getClientMsgId(), done[1]);
        assertTrue(((GroupChatAck) done[2]).messageId > 0);
    }

    @Test
    public void clearAllMessageDropsWhatWasKept() throws Exception {
        HwMClient client = newClient(null, false);
        Events alice = new Events(client);
        client.hwMSendTxtMessage(GROUP, "dropped", 5000, false, Collections.<String>emptyList(),
                alice.result("send"));
        // Clearing before login drops the kept message, so no sendSuccess follows the login.
        client.clearAllMessage();
        client.hwMLoginMsgServer(new HwMServerInfo("127.0.0.1", server.getPort(), CERT),
                user("alice", "alice-token"), 10000, alice);
        alice.await("loginSuccess");
        assertFalse(alice.comes("sendSuccess", 1000));
    }

    @Test
    public void historyReturnsWhatWasSentInOrder() throws Exception {
        Events alice = login("alice");
        List<Long> ids = new ArrayList<>();
        for (String text : new String[] {"one", "two", "three"}) {
            ids.add(send(alice, text, false, Collections.<String>emptyList()).messageId);
        }
        // Start 0, count 2, direction 0 gives the newest two, oldest first: "two", "three".
        // minMsgId is the id of "two".
        alice.client.hwMQueryHistoryMessages(GROUP, 0, 2, 0, 5000, alice.result("history"));
        QueryRoamingMsgAck ack = (QueryRoamingMsgAck) alice.await("historySuccess")[2];
        List<String> texts = new ArrayList<>();
        for (ChatInfo info : ack.chatInfoList) {
            texts.add(HwMCommonUtils.transChatInfoContentToNormalString(info.content));
        }
        assertEquals(List.of("two", "three"), texts);
        assertEquals((long) ids.get(1), ack.minMsgId);

        // From the id of "one" with direction 1, only the two later messages count.
        alice.client.hwMQueryHistoryMessages(GROUP, ids.get(0), 10, 1, 5000, alice.result("after"));
        assertEquals(2, ((QueryRoamingMsgAck) alice.await("afterSuccess")[2]).msgTotalCount);
    }

    @Test
    public void historyQueryErrors() throws Exception {
        HwMClient loggedOut = newClient(null, false);
        Events events = new Events(loggedOut);
        loggedOut.hwMQueryHistoryMessages(GROUP, 0, 10, 0, 5000, events.result("history"));
        // Querying without a login fails with 1004.
        assertEquals(1004, events.await("historyFailure")[2]);

        Events alice = login("alice");
        alice.client.hwMQueryHistoryMessages(GROUP, 0, 0, 0, 5000, alice.result("history"));
        // A count of 0 fails with 1000.
        assertEquals(1000, alice.await("historyFailure")[2]);
    }
}
