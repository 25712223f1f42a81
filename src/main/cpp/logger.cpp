// Natives of com.huawei.imsdk.log.Logger: one log file, opened for appending, shared by all
// handles. Until proxyInitLogger opens one, lines go to standard error.
#include "imsdk.h"

#include <sys/time.h>

#include <atomic>
#include <cstdio>
#include <ctime>
#include <mutex>

static std::mutex logLock;
static FILE *logFile = nullptr;
// read without the lock by the natives' early check, so that filtered lines skip their conversion
static std::atomic<int> logLevel{LOG_DEBUG};

void imsdkLog(int level, const std::string &tag, const std::string &text)
{
    std::lock_guard<std::mutex> guard(logLock);
    if (level < logLevel) {
        return;
    }
    struct timeval now;
    gettimeofday(&now, nullptr);
    struct tm parts;
    localtime_r(&now.tv_sec, &parts);
    char stamp[32];
    strftime(stamp, sizeof(stamp), "%Y-%m-%d %H:%M:%S", &parts);
    static const char LEVELS[] = "DIWE";
    FILE *out = logFile != nullptr ? logFile : stderr;
    fprintf(out, "%s.%03d %c/%s: %s\n", stamp, (int)(now.tv_usec / 1000), LEVELS[level & 3], tag.c_str(),
            text.c_str());
    fflush(out);
}

std::string toUtf8(JNIEnv *env, jstring str)
{
    std::string out;
    if (str == nullptr) {
        return out;
    }
    jsize len = env->GetStringLength(str);
    const jchar *chars = env->GetStringChars(str, nullptr);
    for (jsize i = 0; i < len; i++) {
        unsigned int c = chars[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < len && chars[i + 1] >= 0xDC00 && chars[i + 1] < 0xE000) {
            c = 0x10000 + ((c - 0xD800) << 10) + (chars[++i] - 0xDC00);
        }
        if (c < 0x80) {
            out += (char)c;
        } else if (c < 0x800) {
            out += (char)(0xC0 | (c >> 6));
            out += (char)(0x80 | (c & 0x3F));
        } else if (c < 0x10000) {
            out += (char)(0xE0 | (c >> 12));
            out += (char)(0x80 | ((c >> 6) & 0x3F));
            out += (char)(0x80 | (c & 0x3F));
        } else {
            out += (char)(0xF0 | (c >> 18));
            out += (char)(0x80 | ((c >> 12) & 0x3F));
            out += (char)(0x80 | ((c >> 6) & 0x3F));
            out += (char)(0x80 | (c & 0x3F));
        }
    }
    env->ReleaseStringChars(str, chars);
    return out;
}

jstring toJava(JNIEnv *env, const std::string &utf8)
{
    std::u16string out;
    size_t i = 0;
    size_t n = utf8.size();
    while (i < n) {
        unsigned char b = utf8[i];
        unsigned int c;
        int extra;
        if (b < 0x80) {
            c = b;
            extra = 0;
        } else if ((b & 0xE0) == 0xC0) {
            c = b & 0x1F;
            extra = 1;
        } else if ((b & 0xF0) == 0xE0) {
            c = b & 0x0F;
            extra = 2;
        } else if ((b & 0xF8) == 0xF0) {
            c = b & 0x07;
            extra = 3;
        } else {
            c = 0xFFFD;
            extra = 0;
        }
        i++;
        for (int k = 0; k < extra; k++, i++) {
            if (i >= n || (utf8[i] & 0xC0) != 0x80) {
                c = 0xFFFD;
                break;
            }
            c = (c << 6) | (utf8[i] & 0x3F);
        }
        if (c >= 0x10000) {
            c -= 0x10000;
            out += (char16_t)(0xD800 + (c >> 10));
            out += (char16_t)(0xDC00 + (c & 0x3FF));
        } else {
            out += (char16_t)c;
        }
    }
    return env->NewString((const jchar *)out.data(), (jsize)out.size());
}

static void logWith(JNIEnv *env, int level, jstring tag, jstring text)
{
    if (level >= logLevel) {
        imsdkLog(level, tag == nullptr ? "IMSDK" : toUtf8(env, tag), toUtf8(env, text));
    }
}

extern "C" {

JNIEXPORT jboolean JNICALL Java_com_huawei_imsdk_log_Logger_proxyInitLogger(JNIEnv *env, jclass, jint level,
                                                                            jstring path)
{
    FILE *file = fopen(toUtf8(env, path).c_str(), "a");
    if (file == nullptr) {
        return JNI_FALSE;
    }
    std::lock_guard<std::mutex> guard(logLock);
    if (logFile != nullptr) {
        fclose(logFile);
    }
    logFile = file;
    logLevel = level;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_huawei_imsdk_log_Logger_proxyDebug(JNIEnv *env, jclass, jstring s)
{
    logWith(env, LOG_DEBUG, nullptr, s);
}

JNIEXPORT void JNICALL Java_com_huawei_imsdk_log_Logger_proxyDebugWithTag(JNIEnv *env, jclass, jstring tag, jstring s)
{
    logWith(env, LOG_DEBUG, tag, s);
}

JNIEXPORT void JNICALL Java_com_huawei_imsdk_log_Logger_proxyInfo(JNIEnv *env, jclass, jstring s)
{
    logWith(env, LOG_INFO, nullptr, s);
}

JNIEXPORT void JNICALL Java_com_huawei_imsdk_log_Logger_proxyInfoWithTag(JNIEnv *env, jclass, jstring tag, jstring s)
{
    logWith(env, LOG_INFO, tag, s);
}

JNIEXPORT void JNICALL Java_com_huawei_imsdk_log_Logger_proxyWarn(JNIEnv *env, jclass, jstring s)
{
    logWith(env, LOG_WARN, nullptr, s);
}

JNIEXPORT void JNICALL Java_com_huawei_imsdk_log_Logger_proxyWarnWithTag(JNIEnv *env, jclass, jstring tag, jstring s)
{
    logWith(env, LOG_WARN, tag, s);
}

JNIEXPORT void JNICALL Java_com_huawei_imsdk_log_Logger_proxyError(JNIEnv *env, jclass, jstring s)
{
    logWith(env, LOG_ERROR, nullptr, s);
}

JNIEXPORT void JNICALL Java_com_huawei_imsdk_log_Logger_proxyErrorWithTag(JNIEnv *env, jclass, jstring tag, jstring s)
{
    logWith(env, LOG_ERROR, tag, s);
}

}
