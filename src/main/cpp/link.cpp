// Natives of com.huawei.imsdk.ECSProxy: the link to the message server. Each handle owns one
// link; a start or reconnect begins a connection (TCP, then TLS checked against the given
// certificates) on a thread of its own, which then reads frames and calls back into the ECSProxy.
//
// A frame, both ways, big-endian: body length (4), message code (4), sno (8), server time in ms
// (8), status (4), then the UTF-8 JSON body. An answer repeats its request's sno; a push has 0.
#include "imsdk.h"

#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#include <openssl/err.h>
#include <openssl/ssl.h>
#include <openssl/x509v3.h>

#include <atomic>
#include <cerrno>
#include <cstring>
#include <chrono>
#include <map>
#include <memory>
#include <mutex>
#include <set>
#include <string>
#include <thread>
#include <vector>

typedef std::chrono::steady_clock Clock;

static const size_t HEADER_SIZE = 28;
static const uint32_t MAX_BODY = 64u * 1024 * 1024;
static const char *TAG = "ECSLink";

static JavaVM *javaVm = nullptr;

struct Pending {
    int code;
    Clock::time_point deadline;
};

// One connect attempt and, once it succeeds, the link it becomes.
struct Connection {
    int fd = -1;
    int wake[2] = {-1, -1};
    SSL_CTX *ctx = nullptr;
    SSL *ssl = nullptr;
    std::mutex io;
    std::atomic<bool> cancelled{false};
    std::atomic<bool> connected{false};
    std::mutex pendingLock;
    std::map<jlong, Pending> pending;
    std::thread thread;

    ~Connection()
    {
        if (thread.joinable()) {
            thread.detach();
        }
        if (ssl != nullptr) {
            SSL_free(ssl);
        }
        if (ctx != nullptr) {
            SSL_CTX_free(ctx);
        }
        if (fd >= 0) {
            close(fd);
        }
        if (wake[0] >= 0) {
            close(wake[0]);
            close(wake[1]);
        }
    }

    void poke()
    {
        char b = 1;
        if (write(wake[1], &b, 1) < 0) {
            // the pipe is full, so the reader is already woken
        }
    }
};

struct Link {
    jobject proxy = nullptr;
    jmethodID onReceiveMsg, onError, onConnectTimeout, onConnectSuccess, onConnectError, onMsgTimeout;
    std::mutex lock;
    std::string ip, port, caPath, appVersion, sniName;
    jlong timeoutMs = 0;
    jlong nextSno = 1;
    std::set<int> notifyCodes;
    std::shared_ptr<Connection> conn;
};

static std::mutex linksLock;
static std::map<int, std::shared_ptr<Link>> links;
static int nextHandle = 0;

static std::shared_ptr<Link> findLink(int handle)
{
    std::lock_guard<std::mutex> guard(linksLock);
    auto it = links.find(handle);
    return it == links.end() ? nullptr : it->second;
}

static void clearException(JNIEnv *env)
{
    if (env->ExceptionCheck()) {
        env->ExceptionDescribe();
        env->ExceptionClear();
    }
}

static std::string sslError(const char *what)
{
    std::string text = what;
    unsigned long err = ERR_get_error();
    if (err != 0) {
        char buf[256];
        ERR_error_string_n(err, buf, sizeof(buf));
        text += ": ";
        text += buf;
    }
    ERR_clear_error();
    return text;
}

// Waits until fd is ready for events, the connection is cancelled or the deadline passes.
// Returns 1 when ready, 0 on timeout, -1 when cancelled.
static int waitFor(Connection &c, short events, Clock::time_point deadline)
{
    while (!c.cancelled) {
        long long left = std::chrono::duration_cast<std::chrono::milliseconds>(deadline - Clock::now()).count();
        if (left <= 0) {
            return 0;
        }
        struct pollfd fds[2] = {{c.fd, events, 0}, {c.wake[0], POLLIN, 0}};
        int n = poll(fds, 2, left > 1000 ? 1000 : (int)left);
        if (n > 0 && (fds[1].revents & POLLIN)) {
            char buf[64];
            while (read(c.wake[0], buf, sizeof(buf)) > 0) {
            }
        }
        if (n > 0 && fds[0].revents != 0) {
            return 1;
        }
    }
    return -1;
}

// TCP connect then TLS handshake. Returns "" on success, else the reason; *timedOut tells a
// deadline that ran out.
static std::string connectTls(Connection &c, const Link &params, Clock::time_point deadline, bool *timedOut)
{
    struct addrinfo hints = {};
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    struct addrinfo *addrs = nullptr;
    int rc = getaddrinfo(params.ip.c_str(), params.port.c_str(), &hints, &addrs);
    if (rc != 0) {
        return std::string("cannot resolve ") + params.ip + ": " + gai_strerror(rc);
    }
    std::string reason = "connect failed";
    for (struct addrinfo *a = addrs; a != nullptr && !c.cancelled; a = a->ai_next) {
        c.fd = socket(a->ai_family, a->ai_socktype | SOCK_NONBLOCK | SOCK_CLOEXEC, a->ai_protocol);
        if (c.fd < 0) {
            continue;
        }
        if (connect(c.fd, a->ai_addr, a->ai_addrlen) == 0 || errno == EINPROGRESS) {
            int ready = waitFor(c, POLLOUT, deadline);
            int err = 0;
            socklen_t len = sizeof(err);
            if (ready == 1 && getsockopt(c.fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0) {
                break;
            }
            if (ready == 0) {
                *timedOut = true;
                reason = "connect timeout";
            } else if (ready == 1) {
                reason = std::string("connect failed: ") + strerror(err);
            }
        } else {
            reason = std::string("connect failed: ") + strerror(errno);
        }
        close(c.fd);
        c.fd = -1;
        if (*timedOut) {
            break;
        }
    }
    freeaddrinfo(addrs);
    if (c.fd < 0) {
        return reason;
    }

    c.ctx = SSL_CTX_new(TLS_client_method());
    SSL_CTX_set_verify(c.ctx, SSL_VERIFY_PEER, nullptr);
    struct stat st;
    bool isDir = !params.caPath.empty()
        && (params.caPath.back() == '/' || (stat(params.caPath.c_str(), &st) == 0 && S_ISDIR(st.st_mode)));
    if (!SSL_CTX_load_verify_locations(c.ctx, isDir ? nullptr : params.caPath.c_str(),
                                       isDir ? params.caPath.c_str() : nullptr)) {
        return sslError(("cannot load certificate " + params.caPath).c_str());
    }
    c.ssl = SSL_new(c.ctx);
    SSL_set_fd(c.ssl, c.fd);
    if (!params.sniName.empty()) {
        SSL_set_tlsext_host_name(c.ssl, params.sniName.c_str());
        SSL_set1_host(c.ssl, params.sniName.c_str());
    }
    while (true) {
        std::lock_guard<std::mutex> guard(c.io);
        int r = SSL_connect(c.ssl);
        if (r == 1) {
            return "";
        }
        int err = SSL_get_error(c.ssl, r);
        if (err != SSL_ERROR_WANT_READ && err != SSL_ERROR_WANT_WRITE) {
            long verify = SSL_get_verify_result(c.ssl);
            if (verify != X509_V_OK) {
                ERR_clear_error();
                return std::string("TLS handshake failed: ") + X509_verify_cert_error_string(verify);
            }
            return sslError("TLS handshake failed");
        }
        int ready = waitFor(c, err == SSL_ERROR_WANT_READ ? POLLIN : POLLOUT, deadline);
        if (ready == 0) {
            *timedOut = true;
            return "TLS handshake timeout";
        }
        if (ready < 0) {
            return "cancelled";
        }
    }
}

static void putBe(std::string &out, uint64_t value, int bytes)
{
    for (int i = bytes - 1; i >= 0; i--) {
        out += (char)((value >> (8 * i)) & 0xFF);
    }
}

static uint64_t getBe(const std::string &in, size_t pos, int bytes)
{
    uint64_t value = 0;
    for (int i = 0; i < bytes; i++) {
        value = (value << 8) | (unsigned char)in[pos + i];
    }
    return value;
}

// Writes all of data; false when the link fails.
static bool writeAll(Connection &c, const std::string &data)
{
    std::lock_guard<std::mutex> guard(c.io);
    size_t done = 0;
    while (done < data.size()) {
        int r = SSL_write(c.ssl, data.data() + done, (int)(data.size() - done));
        if (r > 0) {
            done += r;
            continue;
        }
        int err = SSL_get_error(c.ssl, r);
        if (err != SSL_ERROR_WANT_READ && err != SSL_ERROR_WANT_WRITE) {
            ERR_clear_error();
            return false;
        }
        struct pollfd fd = {c.fd, (short)(err == SSL_ERROR_WANT_READ ? POLLIN : POLLOUT), 0};
        if (c.cancelled || poll(&fd, 1, 5000) <= 0) {
            return false;
        }
    }
    return true;
}

// Reads what the socket holds into buf; false when the link is closed or broken.
static bool readSome(Connection &c, std::string &buf)
{
    std::lock_guard<std::mutex> guard(c.io);
    char chunk[16384];
    while (true) {
        int r = SSL_read(c.ssl, chunk, sizeof(chunk));
        if (r > 0) {
            buf.append(chunk, r);
            continue;
        }
        int err = SSL_get_error(c.ssl, r);
        ERR_clear_error();
        return err == SSL_ERROR_WANT_READ || err == SSL_ERROR_WANT_WRITE;
    }
}

static void run(std::shared_ptr<Link> link, std::shared_ptr<Connection> c)
{
    JNIEnv *env = nullptr;
    javaVm->AttachCurrentThreadAsDaemon((void **)&env, nullptr);
    jobject proxy = link->proxy;

    imsdkLog(LOG_INFO, TAG, "connect to " + link->ip + ":" + link->port + ", version " + link->appVersion);
    bool timedOut = false;
    std::string reason = connectTls(*c, *link, Clock::now() + std::chrono::milliseconds(link->timeoutMs), &timedOut);
    if (c->cancelled) {
        // a connect attempt cut short by stop or reconnect
        if (!c->connected) {
            env->CallVoidMethod(proxy, link->onConnectTimeout, JNI_TRUE);
            clearException(env);
        }
        javaVm->DetachCurrentThread();
        return;
    }
    if (!reason.empty()) {
        imsdkLog(LOG_ERROR, TAG, reason);
        if (timedOut) {
            env->CallVoidMethod(proxy, link->onConnectTimeout, JNI_FALSE);
        } else {
            jstring text = toJava(env, reason);
            env->CallVoidMethod(proxy, link->onConnectError, 1007, text);
            env->DeleteLocalRef(text);
        }
        clearException(env);
        javaVm->DetachCurrentThread();
        return;
    }
    c->connected = true;
    if (!c->cancelled) {
        env->CallVoidMethod(proxy, link->onConnectSuccess);
        clearException(env);
    }

    std::string buf;
    bool alive = true;
    while (alive && !c->cancelled) {
        Clock::time_point deadline = Clock::now() + std::chrono::seconds(1);
        {
            std::lock_guard<std::mutex> guard(c->pendingLock);
            for (auto &p : c->pending) {
                if (p.second.deadline < deadline) {
                    deadline = p.second.deadline;
                }
            }
        }
        int ready = waitFor(*c, POLLIN, deadline);
        if (ready < 0) {
            break;
        }
        if (ready == 1) {
            alive = readSome(*c, buf);
        }
        // deliver every whole frame read so far
        while (buf.size() >= HEADER_SIZE && !c->cancelled) {
            uint32_t len = (uint32_t)getBe(buf, 0, 4);
            if (len > MAX_BODY) {
                imsdkLog(LOG_ERROR, TAG, "frame body too long: " + std::to_string(len));
                alive = false;
                break;
            }
            if (buf.size() < HEADER_SIZE + len) {
                break;
            }
            int code = (int)getBe(buf, 4, 4);
            jlong sno = (jlong)getBe(buf, 8, 8);
            jlong serverTime = (jlong)getBe(buf, 16, 8);
            int status = (int)getBe(buf, 24, 4);
            std::string body = buf.substr(HEADER_SIZE, len);
            buf.erase(0, HEADER_SIZE + len);

            bool answer = false;
            if (sno != 0) {
                std::lock_guard<std::mutex> guard(c->pendingLock);
                answer = c->pending.erase(sno) > 0;
            }
            bool push = false;
            if (!answer) {
                std::lock_guard<std::mutex> guard(link->lock);
                push = link->notifyCodes.count(code) > 0;
            }
            jstring json = toJava(env, body);
            if (answer && status != 0) {
                env->CallVoidMethod(proxy, link->onError, sno, code, status, json);
            } else if (answer || push) {
                env->CallVoidMethod(proxy, link->onReceiveMsg, sno, code, json, serverTime);
            }
            clearException(env);
            env->DeleteLocalRef(json);
        }
        // requests whose time ran out
        std::vector<std::pair<jlong, int>> expired;
        {
            std::lock_guard<std::mutex> guard(c->pendingLock);
            Clock::time_point now = Clock::now();
            for (auto it = c->pending.begin(); it != c->pending.end();) {
                if (it->second.deadline <= now) {
                    expired.emplace_back(it->first, it->second.code);
                    it = c->pending.erase(it);
                } else {
                    ++it;
                }
            }
        }
        for (auto &e : expired) {
            if (!c->cancelled) {
                env->CallVoidMethod(proxy, link->onMsgTimeout, e.first, e.second, JNI_FALSE);
                clearException(env);
            }
        }
    }
    c->connected = false;
    if (!c->cancelled) {
        // the link broke: cancel what is pending, then report the loss
        imsdkLog(LOG_ERROR, TAG, "connection lost");
        std::map<jlong, Pending> left;
        {
            std::lock_guard<std::mutex> guard(c->pendingLock);
            left.swap(c->pending);
        }
        for (auto &p : left) {
            env->CallVoidMethod(proxy, link->onMsgTimeout, p.first, p.second.code, JNI_TRUE);
            clearException(env);
        }
        jstring text = toJava(env, "connection lost");
        env->CallVoidMethod(proxy, link->onConnectError, 1007, text);
        clearException(env);
        env->DeleteLocalRef(text);
    }
    javaVm->DetachCurrentThread();
}

// Ends the link's connection, if any; no callback follows but a cut connect's timeout.
static void dropConnection(Link &link)
{
    std::shared_ptr<Connection> c;
    {
        std::lock_guard<std::mutex> guard(link.lock);
        c.swap(link.conn);
    }
    if (c == nullptr) {
        return;
    }
    c->cancelled = true;
    c->poke();
    // on its own thread, the connection detaches in ~Connection once run returns
    if (c->thread.joinable() && c->thread.get_id() != std::this_thread::get_id()) {
        c->thread.join();
    }
}

static void beginConnection(const std::shared_ptr<Link> &link)
{
    auto c = std::make_shared<Connection>();
    if (pipe2(c->wake, O_NONBLOCK | O_CLOEXEC) != 0) {
        c->wake[0] = c->wake[1] = -1;
    }
    std::lock_guard<std::mutex> guard(link->lock);
    link->conn = c;
    c->thread = std::thread(run, link, c);
}

extern "C" {

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *)
{
    javaVm = vm;
    OPENSSL_init_ssl(0, nullptr);
    return JNI_VERSION_1_6;
}

JNIEXPORT jint JNICALL Java_com_huawei_imsdk_ECSProxy_createHandle(JNIEnv *env, jobject thiz)
{
    auto link = std::make_shared<Link>();
    jclass cls = env->GetObjectClass(thiz);
    link->onReceiveMsg = env->GetMethodID(cls, "onReceiveMsg", "(JILjava/lang/String;J)V");
    link->onError = env->GetMethodID(cls, "onError", "(JIILjava/lang/String;)V");
    link->onConnectTimeout = env->GetMethodID(cls, "onConnectTimeout", "(Z)V");
    link->onConnectSuccess = env->GetMethodID(cls, "onConnectSuccess", "()V");
    link->onConnectError = env->GetMethodID(cls, "onConnectError", "(ILjava/lang/String;)V");
    link->onMsgTimeout = env->GetMethodID(cls, "onMsgTimeout", "(JIZ)V");
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
        return -1;
    }
    link->proxy = env->NewGlobalRef(thiz);
    std::lock_guard<std::mutex> guard(linksLock);
    int handle = nextHandle++;
    links[handle] = link;
    return handle;
}

JNIEXPORT void JNICALL Java_com_huawei_imsdk_ECSProxy_destoryHandle(JNIEnv *env, jobject, jint handle)
{
    std::shared_ptr<Link> link;
    {
        std::lock_guard<std::mutex> guard(linksLock);
        auto it = links.find(handle);
        if (it == links.end()) {
            return;
        }
        link = it->second;
        links.erase(it);
    }
    dropConnection(*link);
    env->DeleteGlobalRef(link->proxy);
}

JNIEXPORT jboolean JNICALL Java_com_huawei_imsdk_ECSProxy_start(JNIEnv *env, jobject, jint handle, jstring ip,
                                                               jstring port, jstring caPath, jstring appVersion,
                                                               jstring sniName, jlong msTimeout)
{
    std::shared_ptr<Link> link = findLink(handle);
    std::string host = toUtf8(env, ip);
    std::string service = toUtf8(env, port);
    if (link == nullptr || host.empty() || service.empty()) {
        return JNI_FALSE;
    }
    dropConnection(*link);
    {
        std::lock_guard<std::mutex> guard(link->lock);
        link->ip = host;
        link->port = service;
        link->caPath = toUtf8(env, caPath);
        link->appVersion = toUtf8(env, appVersion);
        while (!link->appVersion.empty() && isspace((unsigned char)link->appVersion.back())) {
            link->appVersion.pop_back();
        }
        link->sniName = toUtf8(env, sniName);
        link->timeoutMs = msTimeout;
    }
    beginConnection(link);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_huawei_imsdk_ECSProxy_reconnect(JNIEnv *, jobject, jint handle)
{
    std::shared_ptr<Link> link = findLink(handle);
    if (link != nullptr) {
        dropConnection(*link);
        beginConnection(link);
    }
}

JNIEXPORT void JNICALL Java_com_huawei_imsdk_ECSProxy_stop(JNIEnv *, jobject, jint handle)
{
    std::shared_ptr<Link> link = findLink(handle);
    if (link != nullptr) {
        dropConnection(*link);
    }
}

JNIEXPORT jboolean JNICALL Java_com_huawei_imsdk_ECSProxy_isConnected(JNIEnv *, jobject, jint handle)
{
    std::shared_ptr<Link> link = findLink(handle);
    if (link == nullptr) {
        return JNI_FALSE;
    }
    std::lock_guard<std::mutex> guard(link->lock);
    return link->conn != nullptr && link->conn->connected ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_huawei_imsdk_ECSProxy_sendMsgWithCallBack(JNIEnv *env, jobject, jint handle,
                                                                          jstring msg, jint msgType, jlong timeout)
{
    std::shared_ptr<Link> link = findLink(handle);
    if (link == nullptr) {
        return 0;
    }
    std::shared_ptr<Connection> c;
    jlong sno;
    {
        std::lock_guard<std::mutex> guard(link->lock);
        c = link->conn;
        if (c == nullptr || !c->connected) {
            return -1;
        }
        sno = link->nextSno++;
    }
    std::string body = toUtf8(env, msg);
    std::string frame;
    putBe(frame, body.size(), 4);
    putBe(frame, (uint32_t)msgType, 4);
    putBe(frame, (uint64_t)sno, 8);
    putBe(frame, 0, 8);
    putBe(frame, 0, 4);
    frame += body;
    {
        std::lock_guard<std::mutex> guard(c->pendingLock);
        c->pending[sno] = {msgType, Clock::now() + std::chrono::milliseconds(timeout)};
    }
    if (!writeAll(*c, frame)) {
        std::lock_guard<std::mutex> guard(c->pendingLock);
        c->pending.erase(sno);
        return -1;
    }
    c->poke();
    return sno;
}

JNIEXPORT void JNICALL Java_com_huawei_imsdk_ECSProxy_setNotifyMsgCallback(JNIEnv *, jobject, jint handle,
                                                                          jint msgType)
{
    std::shared_ptr<Link> link = findLink(handle);
    if (link != nullptr) {
        std::lock_guard<std::mutex> guard(link->lock);
        link->notifyCodes.insert(msgType);
    }
}

}
