package com.huawei.imsdk.concurrent;

import java.util.Timer;

/**
 * Daemon timer whose thread is named by ThreadManager.getTimerName.
 */
public class TimerUtil extends Timer
{
    public TimerUtil(String name)
    {
        // The second argument true makes the thread a daemon, so a pending task does not keep the
        // JVM alive.
        super(ThreadManager.getInstance().getTimerName(name), true);
    }
}
