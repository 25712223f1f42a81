/*
 * Tests real-time channel messaging against the stub server through two or more logged-in clients.
 * A member joins or leaves with hwMReportChannelInfo, and text goes out through the chat call with
 * the channel id as group. Receivers fetch it by themselves and report it as an "rtm" event, while
 * pushed messages arrive as plain "text" events. Further cases cover kept ranges from failed
 * fetches, raw bytes, range and history queries, leaving, and send error codes.
 */
package com.huawei.imsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.imsdk.msg.chat.GroupChatAck;
import com.huawei.imsdk.msg.data.ChatInfo;
import com.huawei.imsdk.msg.data.RtmMessage;
import com.huawei.imsdk.msg.rtm.QueryChannelRtmMessageAck;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelTest extends StubServerTest {
    /**
     * One channel id, used both for joining and as the group id of sendText.
     */
    private static final long CHANNEL = 500;

    /**
     * Serves for both joining and leaving, according to action. It blocks until the report
     * succeeds and returns the member for chaining.
     */
    private static Events join(Events member, ChannelAction action) throws InterruptedException {
        member.client.hwMReportChannelInfo(CHANNEL, 5000, action, member.result("report"));
        member.await("reportSuccess");
        return member;
    }

    /**
     * Builds a channel text message for hwMPushRtmMessage and hwMSendRtmMessage, with msgType 1
     * next to textContent.
     */
    private static RtmMessage text(String content) {
        RtmMessage message = new RtmMessage();
        message.msgType = 1;
        message.channelId = CHANNEL;
        message.textContent = content;
        return message;
    }

    /**
     * Sends through the group-chat API, and the GroupChatAck sits at index 2 of the sendSuccess
     * values. Its messageId is what receivers later see as their last message id.
     */
    private static long sendText(Events from, String content) throws InterruptedException {
        from.client.hwMSendTxtMessage(CHANNEL, content, 5000, false, Collections.<String>emptyList(),
                from.result("send"));
        return ((GroupChatAck) from.await("sendSuccess")[2]).messageId;
    }

    /**
     * Keeps the order of rtmMessages, so list equality also checks delivery order.
     */
    private static List<Object> contents(QueryChannelRtmMessageAck ack) {
        List<Object> contents = new ArrayList<>();
        for (RtmMessage message : ack.rtmMessages) {
            contents.add(message.textContent);
        }
        return contents;
    }

    @Test
    public void textReachesMemberThroughRefreshAndFetch() throws Exception {
        Events alice = join(login("alice"), ChannelAction.JOIN_CHANNEL);
        Events bob = join(login("bob"), ChannelAction.JOIN_CHANNEL);
        long id = sendText(alice, "on the channel");

        // Bob makes no call; his client fetches the new message on its own and hands it to
        // onReceiveRtmMessage.
        QueryChannelRtmMessageAck fetched = (QueryChannelRtmMessageAck) bob.await("rtm")[1];
        assertEquals(List.of("on the channel"), contents(fetched));
        RtmMessage message = fetched.rtmMessages.iterator().next();
        assertEquals("alice", message.sender);
        assertEquals("alice-name", message.messageOptions.get(HwMClient.KEY_SENDER_NAME));
        // The receiver's last message id follows the id the sender got back.
        assertEquals(id, bob.client.getLastMessageId());

        // The second message must arrive within 3 seconds. The fetch holds only the new message,
        // not the one already delivered.
        long sent = System.currentTimeMillis();
        long next = sendText(alice, "right after");
        assertEquals(List.of("right after"), contents((QueryChannelRtmMessageAck) bob.await("rtm")[1]));
        assertTrue(System.currentTimeMillis() - sent < 3000);
        assertEquals(next, bob.client.getLastMessageId());
    }

    @Test
    public void rangeOfARefreshThatFailedTwiceIsFetchedLater() throws Exception {
        Events alice = join(login("alice"), ChannelAction.JOIN_CHANNEL);
        sendText(alice, "a");
        long missed = sendText(alice, "b");
        Events bob = login("bob");
        // Injects a channel refresh (type 0x3060) up to the id of "b" while bob has not joined.
        // His fetch fails with 3002, the same code a send gets when not joined.
        bob.client.handleReceiveMsg(0x3060, "{\"channelId\":" + CHANNEL + ",\"latestMsgId\":" + missed + "}");
        assertEquals(3002, bob.await("rtmQueryFailed")[1]);

        // Once bob joins, the next refresh fetches "a" and "b" from the failed range together with
        // "c", in id order.
        join(bob, ChannelAction.JOIN_CHANNEL);
        sendText(alice, "c");
        assertEquals(List.of("a", "b", "c"), contents((QueryChannelRtmMessageAck) bob.await("rtm")[1]));
    }

    @Test
    public void pushedTextArrivesAsTextMessage() throws Exception {
        Events alice = join(login("alice"), ChannelAction.JOIN_CHANNEL);
        Events bob = join(login("bob"), ChannelAction.JOIN_CHANNEL);
        // A pushed message reaches the other member as a text event (ChatInfo) whose groupId is
        // the channel, not as an rtm event.
        alice.client.hwMPushRtmMessage(text("pushed"), 5000, alice.result("push"));
        alice.await("pushSuccess");

        ChatInfo received = (ChatInfo) bob.await("text")[1];
        assertEquals("pushed", received.content);
        assertEquals(CHANNEL, received.groupId);
    }

    @Test
    public void rawBytesArriveUnchanged() throws Exception {
        Events alice = join(login("alice"), ChannelAction.JOIN_CHANNEL);
        Events bob = join(login("bob"), ChannelAction.JOIN_CHANNEL);
        // Includes zero, 0xFF and a quote, bytes that plain JSON text cannot carry as they are.
        // rawContent must match byte for byte.
        byte[] raw = {0, 1, 2, (byte) 0xFF, 'x', '"'};
        alice.client.hwMSendRtmRawMessage(CHANNEL, raw, 5000, false, null, alice.result("raw"));
        alice.await("rawSuccess");

        QueryChannelRtmMessageAck pushed = (QueryChannelRtmMessageAck) bob.await("rtm")[1];
        assertArrayEquals(raw, pushed.rtmMessages.iterator().next().rawContent);
    }

    @Test
    public void queryReturnsTheRangeAskedFor() throws Exception {
        Events alice = join(login("alice"), ChannelAction.JOIN_CHANNEL);
        long first = sendText(alice, "a");
        long second = sendText(alice, "b");
        sendText(alice, "c");

        // Both bounds are inclusive: first..second gives "a" and "b", and the ack echoes them as
        // minMsgId and maxMsgId.
        alice.client.hwMQueryChannelRtmMessage(CHANNEL, first, second, 5000, alice.result("query"));
        QueryChannelRtmMessageAck ack = (QueryChannelRtmMessageAck) alice.await("querySuccess")[2];
        assertEquals(List.of("a", "b"), contents(ack));
        assertEquals(first, ack.minMsgId);
        assertEquals(second, ack.maxMsgId);

        // A history query on a channel id answers through onReceiveRtmMessage, not the result
        // callback. Starting at first with direction 1 gives the later messages "b" and "c",
        // without first itself.
        alice.client.hwMQueryHistoryMessages(CHANNEL, first, 10, 1, 5000, alice.result("history"));
        assertEquals(List.of("b", "c"), contents((QueryChannelRtmMessageAck) alice.await("rtm")[1]));
    }

    @Test
    public void memberThatLeftNoLongerReceives() throws Exception {
        Events alice = join(login("alice"), ChannelAction.JOIN_CHANNEL);
        Events bob = join(login("bob"), ChannelAction.JOIN_CHANNEL);
        join(bob, ChannelAction.LEAVE_CHANNEL);
        alice.client.hwMPushRtmMessage(text("after leaving"), 5000, alice.result("push"));
        alice.await("pushSuccess");
        // comes is false when no text event arrives within 1000 ms.
        assertFalse(bob.comes("text", 1000));
    }

    @Test
    public void sendErrors() throws Exception {
        Events alice = login("alice");
        // Sending to a channel that was not joined fails with 3002 at index 2 of the failure
        // values.
        alice.client.hwMSendRtmMessage(text("not joined"), 5000, alice.result("send"));
        assertEquals(3002, alice.await("sendFailure")[2]);

        // Channel id 0 is refused with 3001.
        alice.client.hwMSendRtmRawMessage(0, new byte[1], 5000, false, null, alice.result("raw"));
        assertEquals(3001, alice.await("rawFailure")[2]);
        // One byte over MAX_RTMMSG_LENGTH is refused with 3004.
        alice.client.hwMSendRtmRawMessage(CHANNEL, new byte[HwMClient.MAX_RTMMSG_LENGTH + 1], 5000, false, null,
                alice.result("raw"));
        assertEquals(3004, alice.await("rawFailure")[2]);
    }
}
