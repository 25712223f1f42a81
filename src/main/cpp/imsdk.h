// Shared helpers of the native side of the library (libimsdk): text conversion between Java
// strings and UTF-8, and the log writer that Logger's natives set up.
#ifndef IMSDK_H
#define IMSDK_H

#include <jni.h>

#include <string>

enum { LOG_DEBUG = 0, LOG_INFO = 1, LOG_WARN = 2, LOG_ERROR = 3 };

// Writes one line (time, level, tag, text) when the level allows it.
void imsdkLog(int level, const std::string &tag, const std::string &text);

// Java string to standard UTF-8 (surrogate pairs joined); null gives "".
std::string toUtf8(JNIEnv *env, jstring str);

// UTF-8 bytes to a Java string; a malformed byte becomes U+FFFD.
jstring toJava(JNIEnv *env, const std::string &utf8);

#endif
