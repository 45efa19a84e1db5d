/*
 * Lazily creates one shared fixed pool of worker threads and hands each submitted runnable to it
 * for asynchronous execution.
 */
package cn.com.quadarix.printer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtil {
    private static ThreadPoolUtil sThreadPoolUtil;
    private ExecutorService mExecutorService;

    private ThreadPoolUtil() {
        // At most five tasks run at once; further ones wait in the pool's queue.
        mExecutorService = Executors.newFixedThreadPool(5);
    }

    public static ThreadPoolUtil getInstance() {
        if (sThreadPoolUtil == null) {
            sThreadPoolUtil = new ThreadPoolUtil();
        }

        return sThreadPoolUtil;
    }

    public void pushRunnable(Runnable runnable) {
        mExecutorService.execute(runnable);
    }
}
