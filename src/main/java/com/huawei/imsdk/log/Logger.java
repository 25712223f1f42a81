/*
 * Forwards log messages to native functions in the "imsdk" library at debug, info, warn and error
 * levels, each with and without a tag. Each public method turns its message into text with
 * StringBuilder.append and skips the native call when that text is empty. initLogger sets the
 * level and log path in native code and returns the native result.
 */
package com.huawei.imsdk.log;

import android.text.TextUtils;

public class Logger
{
    /**
     * Runs when the class initializes, so the first use of any Logger method fails if the library
     * cannot be loaded.
     */
    static
    {
        System.loadLibrary("imsdk");
    }
    
    public static boolean initLogger(int aLevel, String logPath)
    {
        return proxyInitLogger(aLevel, logPath);
    }
    
    private static native boolean proxyInitLogger(int aLevel, String logPath);
    
    /**
     * append renders any object through String.valueOf, so a null message logs as "null", while ""
     * or an object whose toString is empty sends nothing.
     */
    public static <T> void debug(T msg)
    {
        StringBuilder str = new StringBuilder();
        str.append(msg);
        if (!TextUtils.isEmpty(str))
        {
            proxyDebug(str.toString());
        }
    }
    
    private static native void proxyDebug(String s);
    
    /**
     * The tag goes to native code unchanged, even when null; only the message is checked for
     * emptiness.
     */
    public static <T> void debug(String tag, T msg)
    {
        StringBuilder str = new StringBuilder();
        str.append(msg);
        if (!TextUtils.isEmpty(str))
        {
            proxyDebugWithTag(tag, str.toString());
        }
    }
    
    private static native void proxyDebugWithTag(String tag, String s);
    
    public static <T> void info(T msg)
    {
        StringBuilder str = new StringBuilder();
        str.append(msg);
        if (!TextUtils.isEmpty(str))
        {
            proxyInfo(str.toString());
        }
    }
    
    private static native void proxyInfo(String s);
    
    public static <T> void info(String tag, T msg)
    {
        StringBuilder str = new StringBuilder();
        str.append(msg);
        if (!TextUtils.isEmpty(str))
        {
            proxyInfoWithTag(tag, str.toString());
        }
    }
    
    private static native void proxyInfoWithTag(String tag, String s);
    
    public static <T> void warn(T msg)
    {
        StringBuilder str = new StringBuilder();
        str.append(msg);
        if (!TextUtils.isEmpty(str))
        {
            proxyWarn(str.toString());
        }
    }
    
    private static native void proxyWarn(String s);
    
    public static <T> void warn(String tag, T msg)
    {
        StringBuilder str = new StringBuilder();
        str.append(msg);
        if (!TextUtils.isEmpty(str))
        {
            proxyWarnWithTag(tag, str.toString());
        }
    }
    
    private static native void proxyWarnWithTag(String tag, String s);
    
    public static <T> void error(T msg)
    {
        StringBuilder str = new StringBuilder();
        str.append(msg);
        if (!TextUtils.isEmpty(str))
        {
            proxyError(str.toString());
        }
    }
    
    private static native void proxyError(String s);
    
    public static <T> void error(String tag, T msg)
    {
        StringBuilder str = new StringBuilder();
        str.append(msg);
        if (!TextUtils.isEmpty(str))
        {
            proxyErrorWithTag(tag, str.toString());
        }
    }
    
    private static native void proxyErrorWithTag(String tag, String s);
}
