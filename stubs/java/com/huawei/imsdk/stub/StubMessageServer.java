/*
 * Stand-in for the message server, which cannot be had here: a small TLS server on 127.0.0.1 for
 * the tests and for local tries, not the real server. It speaks the library's frame (big-endian
 * body length, message code, sno, server time, status, then the JSON body) and the msg/ classes,
 * and does the real work for login, heartbeat, logout and kickoff, group chat and its history, and
 * channel (RTM) messages. Its self-signed certificate for localhost and 127.0.0.1 is
 * stubs/server.p12, with the same certificate as stubs/assets/cert/ce275665.0.
 *
 * On its own: StubMessageServer PORT ACCOUNT:TOKEN [ACCOUNT:TOKEN ...]
 */
package com.huawei.imsdk.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.huawei.imsdk.ByteArrayToBase64TypeAdapter;
import com.huawei.imsdk.ChannelAction;
import com.huawei.imsdk.HwMCommonDefines;
import com.huawei.imsdk.msg.BaseAckMsg;
import com.huawei.imsdk.msg.BaseMsg;
import com.huawei.imsdk.msg.chat.ChatNotify;
import com.huawei.imsdk.msg.chat.GroupChat;
import com.huawei.imsdk.msg.chat.GroupChatAck;
import com.huawei.imsdk.msg.data.ChatInfo;
import com.huawei.imsdk.msg.data.DeviceInfo;
import com.huawei.imsdk.msg.data.RtmMessage;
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

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class StubMessageServer {
    private static final String KEYSTORE = "stubs/server.p12";
    private static final char[] KEYSTORE_PASSWORD = "stubpass".toCharArray();
    private static final int MAX_BODY = 64 * 1024 * 1024;
    private static final int MAX_CHANNEL_QUERY = 50;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter()).create();

    private final int port;
    private final Map<String, String> tokens;
    private SSLServerSocket serverSocket;
    private final Set<Link> links = ConcurrentHashMap.newKeySet();
    private final Map<String, Link> sessions = new HashMap<>();
    private final Map<String, String[]> lastLogin = new HashMap<>();
    private final Map<Long, List<ChatInfo>> groupHistory = new HashMap<>();
    private final Map<Long, Map<String, Long>> groupClientMsgIds = new HashMap<>();
    private final Map<Long, Set<Link>> channelMembers = new HashMap<>();
    private final Map<Long, List<RtmMessage>> channelHistory = new HashMap<>();
    private long lastMessageId = 0;

    /**
     * @param port the port to listen on, 0 for any free one
     * @param tokens each account's login token
     */
    public StubMessageServer(int port, Map<String, String> tokens) {
        this.port = port;
        this.tokens = new HashMap<>(tokens);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> tokens = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split(":", 2);
            tokens.put(pair[0], pair[1]);
        }
        StubMessageServer server = new StubMessageServer(Integer.parseInt(args[0]), tokens);
        server.start();
        System.out.println("stand-in message server on 127.0.0.1:" + server.getPort() + ", accounts " + tokens.keySet());
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Link link = new Link(serverSocket.accept());
                    links.add(link);
                    new Thread(link, "stub-link").start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "stub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Stops listening and closes every link, as a server going down would.
     */
    public void stop() throws IOException {
        serverSocket.close();
        closeAllLinks();
    }

    /**
     * Closes every link at once; their sessions end.
     */
    public void closeAllLinks() {
        for (Link link : links) {
            link.close();
        }
    }

    public synchronized boolean isLoggedIn(String account) {
        return sessions.containsKey(account);
    }

    private void handle(Link link, int code, long sno, String body) {
        try {
            switch (code) {
                case UserLogin.MSGCODE:
                    login(link, sno, GSON.fromJson(body, UserLogin.class));
                    return;
                case UserHeartBeat.MSGCODE:
                    UserHeartBeatAck heartBeatAck = new UserHeartBeatAck();
                    if (link.account == null) {
                        heartBeatAck.result = HwMCommonDefines.ERROR_LOGINSERV_HEARTBEAT_CHECK_FAIL;
                        heartBeatAck.resultDesc = "not logged in";
                    }
                    link.reply(sno, heartBeatAck);
                    return;
                case UserLogout.MSGCODE:
                case GroupChat.MSGCODE:
                case QueryRoamingMsg.MSGCODE:
                case ChannelRTM.MSGCODE:
                case ChannelControlRTM.MSGCODE:
                case QueryChannelRtmMessage.MSGCODE:
                case ReportJoinedChannel.MSGCODE:
                    if (link.account == null) {
                        BaseAckMsg ack = new BaseAckMsg();
                        ack.result = HwMCommonDefines.ERROR_LOGINSERV_SESSION_NOT_EXIST;
                        ack.resultDesc = "not logged in";
                        link.send(code + 1, sno, 0, GSON.toJson(ack));
                        return;
                    }
                    break;
                default:
                    link.send(code, sno, 1502, "unsupported message code 0x" + Integer.toHexString(code));
                    return;
            }
            synchronized (this) {
                switch (code) {
                    case UserLogout.MSGCODE:
                        UserLogoutAck logoutAck = new UserLogoutAck();
                        logoutAck.userAccount_ = link.account;
                        endSession(link);
                        link.reply(sno, logoutAck);
                        break;
                    case GroupChat.MSGCODE:
                        groupChat(link, sno, GSON.fromJson(body, GroupChat.class));
                        break;
                    case QueryRoamingMsg.MSGCODE:
                        queryRoaming(link, sno, GSON.fromJson(body, QueryRoamingMsg.class));
                        break;
                    case ReportJoinedChannel.MSGCODE:
                        reportJoinedChannel(link, sno, GSON.fromJson(body, ReportJoinedChannel.class));
                        break;
                    case ChannelRTM.MSGCODE:
                        ChannelRTM channelRtm = GSON.fromJson(body, ChannelRTM.class);
                        channelMessage(link, sno, channelRtm.rtmMessage, channelRtm.clientMsgId,
                                channelRtm.enableHistoricalMessage == 1,
                                channelRtm.deliverMode == HwMCommonDefines.RTM_MSG_LEVEL_PUSH, false);
                        break;
                    case ChannelControlRTM.MSGCODE:
                        ChannelControlRTM control = GSON.fromJson(body, ChannelControlRTM.class);
                        channelMessage(link, sno, control.rtmControlMessage, control.clientMsgId, false, true, true);
                        break;
                    default:
                        queryChannel(link, sno, GSON.fromJson(body, QueryChannelRtmMessage.class));
                        break;
                }
            }
        } catch (RuntimeException e) {
            link.send(code, sno, 1502, "cannot read the message: " + e.getMessage());
        }
    }

    private void login(Link link, long sno, UserLogin login) {
        UserLoginAck ack = new UserLoginAck();
        ack.userAccount = login.userAccount;
        synchronized (this) {
            String token = tokens.get(login.userAccount);
            if (token == null) {
                ack.result = HwMCommonDefines.ERROR_LOGINSERV_NOT_FIND_ACCOUNT;
                ack.resultDesc = "unknown account";
            } else if (!token.equals(login.token)) {
                ack.result = HwMCommonDefines.ERROR_LOGINSERV_TOKEN_INVALID;
                ack.resultDesc = "token is invalid";
            } else {
                long now = System.currentTimeMillis();
                Link old = sessions.get(login.userAccount);
                if (old != null && old != link) {
                    UserKickoffNotify kickoff = new UserKickoffNotify();
                    kickoff.userAccount = login.userAccount;
                    kickoff.operateDevice = device(login);
                    kickoff.kickedOutDevice = device(old.login);
                    kickoff.operateTime = now;
                    kickoff.kickoutCause = 1;
                    endSession(old);
                    old.reply(0, kickoff);
                }
                endSession(link);
                link.account = login.userAccount;
                link.login = login;
                sessions.put(link.account, link);
                String[] previous = lastLogin.put(link.account, new String[] {String.valueOf(now), link.address});
                if (previous != null) {
                    ack.lastLoginTime = previous[0];
                    ack.lastLoginAddress = previous[1];
                }
                UserLoginAck.LoginDevice device = new UserLoginAck.LoginDevice();
                device.deviceType = login.clientType;
                device.loginTime = now;
                ack.devicesList.add(device);
            }
        }
        link.reply(sno, ack);
    }

    private static DeviceInfo device(UserLogin login) {
        DeviceInfo device = new DeviceInfo();
        device.userAccount = login.userAccount;
        device.deviceType = login.clientType;
        device.deviceId = login.deviceId;
        device.deviceName = login.deviceName;
        device.appId = login.appId;
        return device;
    }

    private void endSession(Link link) {
        if (link.account != null && sessions.get(link.account) == link) {
            sessions.remove(link.account);
        }
        for (Set<Link> members : channelMembers.values()) {
            members.remove(link);
        }
        link.account = null;
    }

    private void groupChat(Link link, long sno, GroupChat chat) {
        GroupChatAck ack = new GroupChatAck();
        ack.clientMsgId = chat.clientMsgId;
        ack.senderAccount = link.account;
        long groupId = chat.chatInfo.groupId;
        if (groupId <= 0) {
            ack.result = HwMCommonDefines.ERROR_CHATSERV_PARAM_INVALID;
            ack.resultDesc = "invalid group id";
            link.reply(sno, ack);
            return;
        }
        Map<String, Long> kept = groupClientMsgIds.computeIfAbsent(groupId, id -> new HashMap<>());
        Long keptId = kept.get(chat.clientMsgId);
        if (keptId != null) {
            ack.messageId = keptId;
            for (ChatInfo info : groupHistory.get(groupId)) {
                if (info.msgId == keptId) {
                    ack.serverSendTime = info.serverSendTime;
                }
            }
            link.reply(sno, ack);
            return;
        }
        ChatInfo info = chat.chatInfo;
        info.msgId = ++lastMessageId;
        info.serverSendTime = System.currentTimeMillis();
        info.userAccount = link.account;
        kept.put(chat.clientMsgId, info.msgId);
        groupHistory.computeIfAbsent(groupId, id -> new ArrayList<>()).add(info);
        ack.messageId = info.msgId;
        ack.serverSendTime = info.serverSendTime;
        link.reply(sno, ack);

        for (Link other : sessions.values()) {
            if (other != link && visible(info, other.account)) {
                ChatNotify notify = new ChatNotify();
                notify.sender = link.account;
                notify.receiver = other.account;
                notify.chatType = (byte) info.chatType;
                notify.imChat = info;
                other.reply(0, notify);
            }
        }
    }

    private static boolean visible(ChatInfo info, String account) {
        return info.isPrivateChat != 1 || info.userAccount.equals(account)
                || info.chatPrivateInfo.PrivateAccounts.contains(account);
    }

    private void queryRoaming(Link link, long sno, QueryRoamingMsg query) {
        List<ChatInfo> found = new ArrayList<>();
        for (ChatInfo info : groupHistory.getOrDefault(query.groupId, new ArrayList<>())) {
            boolean inRange = query.queryDirection == 1 ? info.msgId > query.msgId
                    : query.msgId == 0 || info.msgId < query.msgId;
            if (inRange && visible(info, link.account)) {
                found.add(info);
            }
        }
        if (found.size() > query.msgCount) {
            found = query.queryDirection == 1 ? found.subList(0, query.msgCount)
                    : found.subList(found.size() - query.msgCount, found.size());
        }
        QueryRoamingMsgAck ack = new QueryRoamingMsgAck();
        ack.userAccount = link.account;
        ack.chatInfoList = new ArrayList<>(found);
        ack.msgTotalCount = found.size();
        if (!found.isEmpty()) {
            ack.minMsgId = found.get(0).msgId;
            ack.maxMsgId = found.get(found.size() - 1).msgId;
        }
        link.reply(sno, ack);
    }

    private void reportJoinedChannel(Link link, long sno, ReportJoinedChannel report) {
        ReportJoinedChannelAck ack = new ReportJoinedChannelAck();
        if (report.joinedChannelId <= 0) {
            ack.result = HwMCommonDefines.ERROR_RTM_ILLEGAL_PARAM;
            ack.resultDesc = "invalid channel id";
        } else if (report.action == ChannelAction.JOIN_CHANNEL.getId()) {
            channelMembers.computeIfAbsent(report.joinedChannelId, id -> new HashSet<>()).add(link);
        } else {
            channelMembers.getOrDefault(report.joinedChannelId, new HashSet<>()).remove(link);
        }
        link.reply(sno, ack);
    }

    private void channelMessage(Link link, long sno, RtmMessage message, String clientMsgId, boolean keep,
            boolean push, boolean control) {
        BaseAckMsg ack;
        Set<Link> members = channelMembers.getOrDefault(message.channelId, new HashSet<>());
        long msgId = 0;
        if (members.contains(link)) {
            msgId = ++lastMessageId;
            message.msgId = msgId;
            message.serverSendTime = System.currentTimeMillis();
            message.sender = link.account;
        }
        if (control) {
            ChannelControlRTMAck controlAck = new ChannelControlRTMAck();
            controlAck.msgId = msgId;
            controlAck.clientMsgId = clientMsgId;
            ack = controlAck;
        } else {
            ChannelRTMAck rtmAck = new ChannelRTMAck();
            rtmAck.msgId = msgId;
            rtmAck.clientMsgId = clientMsgId;
            ack = rtmAck;
        }
        if (msgId == 0) {
            ack.result = HwMCommonDefines.ERROR_RTM_CHANNEL_NOT_REPORT;
            ack.resultDesc = "not a member of the channel";
            link.reply(sno, ack);
            return;
        }
        if (keep) {
            channelHistory.computeIfAbsent(message.channelId, id -> new ArrayList<>()).add(message);
        }
        link.reply(sno, ack);

        for (Link other : members) {
            if (other == link || !visible(message, other.account)) {
                continue;
            }
            if (push) {
                RtmMessageNotify notify = new RtmMessageNotify();
                notify.sender = link.account;
                notify.receiver = other.account;
                notify.msgType = message.msgType;
                notify.rtmMessage = message;
                other.reply(0, notify);
            } else {
                ChannelRtmRefreshNotify notify = new ChannelRtmRefreshNotify();
                notify.channelId = message.channelId;
                notify.latestMsgId = msgId;
                other.reply(0, notify);
            }
        }
    }

    private static boolean visible(RtmMessage message, String account) {
        String accounts = message.messageOptions.get(HwMCommonDefines.KEY_PRIVATE_ACCOUNTS);
        return !"1".equals(message.messageOptions.get(HwMCommonDefines.KEY_IS_PRIVATE_MSG))
                || message.sender.equals(account)
                || (accounts != null && Arrays.asList(accounts.split(",")).contains(account));
    }

    private void queryChannel(Link link, long sno, QueryChannelRtmMessage query) {
        QueryChannelRtmMessageAck ack = new QueryChannelRtmMessageAck();
        if (!channelMembers.getOrDefault(query.channelId, new HashSet<>()).contains(link)) {
            ack.result = HwMCommonDefines.ERROR_RTM_CHANNEL_NOT_REPORT;
            ack.resultDesc = "not a member of the channel";
            link.reply(sno, ack);
            return;
        }
        for (RtmMessage message : channelHistory.getOrDefault(query.channelId, new ArrayList<>())) {
            if (message.msgId >= query.startMsgId && (query.endMsgId == 0 || message.msgId <= query.endMsgId)
                    && visible(message, link.account) && ack.rtmMessages.size() < MAX_CHANNEL_QUERY) {
                if (ack.rtmMessages.isEmpty()) {
                    ack.minMsgId = message.msgId;
                }
                ack.rtmMessages.add(message);
                ack.maxMsgId = message.msgId;
            }
        }
        ack.msgTotlCount = ack.rtmMessages.size();
        link.reply(sno, ack);
    }

    /**
     * One client connection; its reader runs on a thread of its own.
     */
    private final class Link implements Runnable {
        private final Socket socket;
        private final String address;
        private DataOutputStream out;
        private volatile String account;
        private UserLogin login;

        Link(Socket socket) {
            this.socket = socket;
            this.address = socket.getInetAddress().getHostAddress();
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                synchronized (this) {
                    out = new DataOutputStream(socket.getOutputStream());
                }
                while (true) {
                    int length = in.readInt();
                    int code = in.readInt();
                    long sno = in.readLong();
                    in.readLong();
                    in.readInt();
                    if (length < 0 || length > MAX_BODY) {
                        break;
                    }
                    byte[] body = new byte[length];
                    in.readFully(body);
                    handle(this, code, sno, new String(body, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // the link closed
            } finally {
                close();
            }
        }

        /** Sends msg as the answer to sno, or as a push when sno is 0. */
        void reply(long sno, BaseMsg msg) {
            send(msg.getMsgCode(), sno, 0, GSON.toJson(msg));
        }

        synchronized void send(int code, long sno, int status, String body) {
            if (out == null) {
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            try {
                out.writeInt(bytes.length);
                out.writeInt(code);
                out.writeLong(sno);
                out.writeLong(System.currentTimeMillis());
                out.writeInt(status);
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException closed) {
                    // its reader ends the link
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            links.remove(this);
            synchronized (StubMessageServer.this) {
                endSession(this);
            }
        }
    }
}
