/*
 * Runs background work on three thread pools owned by a lazily created singleton: a one-thread
 * pool for message work, a one-thread pool for other serial tasks, and a pool sized to the
 * processor count. Callers reach the pools through getInstance and pass tasks to the add methods,
 * which ignore null tasks and log failures instead of throwing. Every worker thread comes from
 * WeThreadFactory and takes its number from one counter shared by all factories. Teardown takes
 * two calls: clearThreadResource stops the current instance's pools, and clearIns drops the
 * instance so the next getInstance builds new pools.
 */
package com.huawei.imsdk.concurrent;

import android.text.TextUtils;
import android.util.Log;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadManager
{
    public static final String TAG = "ThreadManager";
    
    // Orders two PriorityRunnable tasks in reverse of their natural order; other tasks compare as equal.
    private static final Comparator<? super Runnable> SJF_FIFO = new Comparator<Runnable>()
    {
        public int compare(Runnable r1, Runnable r2)
        {
            if ((r1 instanceof PriorityRunnable) && (r2 instanceof PriorityRunnable))
            {
                PriorityRunnable run1 = (PriorityRunnable)r1;
                PriorityRunnable run2 = (PriorityRunnable)r2;
                return run2.compareTo(run1);
            }
            return 0;
        }
    };
    
    /**
     * Guards creation and clearing of the singleton in getInstance and clearIns.
     */
    private static final Object LOCK = new Object();
    
    /**
     * Both counters are static, so numbering continues across instances and is never reset; timer
     * names and thread names are counted separately.
     */
    private static final AtomicInteger sTimerCount = new AtomicInteger(0);
    
    private static final AtomicInteger sThreadCount = new AtomicInteger(0);
    
    public static final String TIMER_PRE_NAME = "IM-T-";
    
    public static final String IM_PRE_NAME = "IM-";
    
    /**
     * incrementAndGet makes the first name end in 1, e.g. "IM-T-1" for a null or empty pool name,
     * or "IM-T-1-Push" for "Push".
     */
    public String getTimerName(String poolName)
    {
        if (TextUtils.isEmpty(poolName))
        {
            return TIMER_PRE_NAME + sTimerCount.incrementAndGet();
        }
        else
        {
            return TIMER_PRE_NAME + sTimerCount.incrementAndGet() + "-" + poolName;
        }
    }
    
    /**
     * Uses the same scheme with its own counter, so the first call with "Sync" gives "IM-1-Sync"
     * even after timer names have been handed out.
     */
    public String getThreadName(String poolName)
    {
        if (TextUtils.isEmpty(poolName))
        {
            return IM_PRE_NAME + sThreadCount.incrementAndGet();
        }
        else
        {
            return IM_PRE_NAME + sThreadCount.incrementAndGet() + "-" + poolName;
        }
    }
    
    /**
     * Creates ImThread workers whose names join a shared sequence number with this factory's
     * label.
     */
    public static final class WeThreadFactory implements ThreadFactory
    {
        private String name;
        
        public WeThreadFactory(String name)
        {
            this.name = name;
        }
        
        @Override
        public Thread newThread(Runnable task)
        {
            // ThreadPoolExecutor treats a null result as a failure to create a thread, so no
            // worker starts for that request.
            if (task == null)
            {
                return null;
            }

            // COUNT starts at 0 and is shared, so the first thread made by any factory gets 0,
            // e.g. "IMSDK-P-0>Message" if the message pool starts first.
            return new ImThread(task, "IMSDK-P-" + ThreadManager.COUNT.getAndIncrement() + ">" + this.name);
        }
    }
    
    /**
     * The pools are instance fields, so every instance created by getInstance builds its own three
     * pools; the message pool keeps an idle thread for 60 seconds and the simple pool for 30.
     */
    private final ThreadPoolExecutor mMessageThreadPool = newSingleThreadPool(60, new WeThreadFactory("Message"));
    
    private final ThreadPoolExecutor mSimpleSinglePool = newSingleThreadPool(30, new WeThreadFactory("Simple"));
    
    private final ThreadPoolExecutor mFixedThreadPool = newFixedThreadPool(60, new WeThreadFactory("Fixed"));
    
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    
    public static final int CORE_POOL_SIZE = CPU_COUNT;
    
    public static final int POOL_SIZE_MAX = CORE_POOL_SIZE + 1;
    
    public static final int POOL_SIZE_SINGLE = 1;
    
    public static final int POOL_SIZE_5 = 5;
    
    public static final int POOL_SIZE_15 = 15;
    
    /**
     * Sequence for worker thread names, shared by every WeThreadFactory.
     */
    private static final AtomicInteger COUNT = new AtomicInteger(0);
    
    /**
     * Declared volatile so that a thread skipping the lock in getInstance sees a fully built
     * instance.
     */
    private static volatile ThreadManager instance;
    
    private ThreadManager()
    {
    }
    
    /**
     * With zero core threads and a maximum of one, the executor starts a single worker when a task
     * is queued and none is running. Tasks run one at a time in submission order, and the worker
     * exits after keepAliveTime seconds idle. The queue is unbounded, so tasks are refused mainly
     * after shutdown, and DiscardPolicy then drops them without an exception.
     */
    public static ThreadPoolExecutor newSingleThreadPool(long keepAliveTime, ThreadFactory threadFactory)
    {
        ThreadPoolExecutor poolTask = new ThreadPoolExecutor(0,
            POOL_SIZE_SINGLE,
            keepAliveTime,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue(),
            threadFactory);
        poolTask.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
        return poolTask;
    }
    
    /**
     * Starts up to CORE_POOL_SIZE threads, e.g. 8 on an 8-processor device, and further tasks wait
     * in the unbounded queue. allowCoreThreadTimeOut lets even core threads exit after
     * keepAliveTime seconds idle, so an idle pool holds no threads.
     */
    public static ThreadPoolExecutor newFixedThreadPool(long keepAliveTime, ThreadFactory threadFactory)
    {
        ThreadPoolExecutor poolTask = new ThreadPoolExecutor(CORE_POOL_SIZE,
            POOL_SIZE_MAX,
            keepAliveTime,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue(),
            threadFactory);
        poolTask.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
        poolTask.allowCoreThreadTimeOut(true);
        
        return poolTask;
    }
    
    public static ThreadPoolExecutor newTransLinkThreadPool(long keepAliveTime, ThreadFactory threadFactory)
    {
        ThreadPoolExecutor poolTask = new ThreadPoolExecutor(0,
            POOL_SIZE_15,
            keepAliveTime,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue(),
            threadFactory);
        poolTask.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
        poolTask.allowCoreThreadTimeOut(true);
        
        return poolTask;
    }
    
    public ThreadPoolExecutor getFixedThreadPool()
    {
        return this.mFixedThreadPool;
    }
    
    public static final ThreadManager getInstance()
    {
        // Double-checked locking: the volatile field is read once into a local for the fast path,
        // then checked again under LOCK so two racing callers cannot both construct a manager.
        ThreadManager manager = instance;
        if (null == manager)
        {
            synchronized (LOCK)
            {
                if (null == instance)
                {
                    instance = new ThreadManager();
                    Log.w(TAG, "init thread pool");
                }
                return instance;
            }
        }
        return manager;
    }
    
    /**
     * Every add method goes through here. A null pool or task is ignored, and any Throwable from
     * execute is logged so callers never see it. After shutDownThread, DiscardPolicy drops new
     * tasks without raising, so they are lost silently.
     */
    private void add(ExecutorService poolTask, Runnable task)
    {
        if (poolTask == null)
        {
            return;
        }
        if (task == null)
        {
            return;
        }
        try
        {
            poolTask.execute(task);
        }
        catch (Throwable t)
        {
            Log.e(TAG, String.valueOf(t));
        }
    }
    
    public void addToSingleThread(Runnable task)
    {
        add(this.mSimpleSinglePool, task);
    }
    
    public void addMessageThread(Runnable task)
    {
        add(this.mMessageThreadPool, task);
    }
    
    public void addToFixedThreadPool(Runnable task)
    {
        add(this.mFixedThreadPool, task);
    }
    
    /**
     * shutdownNow interrupts running tasks and returns the queued ones, which then never run; only
     * their count is logged.
     */
    private void shutDownThread(ExecutorService poolTask)
    {
        if (poolTask == null)
        {
            return;
        }
        List<Runnable> tasks = poolTask.shutdownNow();
        Log.d(TAG, "Size of threads leaved#" + tasks.size());
    }
    
    /**
     * Stops all three pools but keeps the instance, so later add calls on it are dropped; pair
     * this with clearIns to get working pools again.
     */
    public void clearThreadResource()
    {
        shutDownThread(this.mMessageThreadPool);
        shutDownThread(this.mSimpleSinglePool);
        shutDownThread(this.mFixedThreadPool);
        Log.d(TAG, "Clear thread resources end");
    }
    
    /**
     * Only forgets the singleton and does not stop its pools; call clearThreadResource first, or
     * the old pools' threads keep running until their keep-alive runs out.
     */
    public static final void clearIns()
    {
        synchronized (LOCK)
        {
            Log.w(TAG, "clear manager instance");
            instance = null;
        }
    }
    
    /**
     * Thread type used for every pool worker; its constructor only passes the runnable and name to
     * Thread.
     */
    public static class ImThread extends Thread
    {
        private String account;
        
        public ImThread(Runnable r, String name)
        {
            super(r, name);
        }
    }
}
