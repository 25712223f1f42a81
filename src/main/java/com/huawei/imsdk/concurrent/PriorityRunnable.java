package com.huawei.imsdk.concurrent;

/**
 * A task that ThreadManager's comparator can order against another one.
 */
public interface PriorityRunnable extends Runnable, Comparable<PriorityRunnable>
{
}
