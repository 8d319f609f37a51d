// Stand-in for Fabric's concurrency AsyncTask (Fabric is not served by any registry): the app only
// uses its shared THREAD_POOL_EXECUTOR, a pool of background threads sized by the CPU count.
package io.fabric.sdk.android.services.concurrency;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AsyncTask<Params, Progress, Result> {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    public static final Executor THREAD_POOL_EXECUTOR;

    static {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(CPU_COUNT + 1, CPU_COUNT * 2 + 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(128), new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "Fabric AsyncTask #" + count.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        });
        pool.allowCoreThreadTimeOut(true);
        THREAD_POOL_EXECUTOR = pool;
    }
}
