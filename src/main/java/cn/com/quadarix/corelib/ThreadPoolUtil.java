/*
 * Lazily creates one process-wide executor of ten fixed threads and runs submitted Runnables on
 * it; tasks beyond the ten running ones wait in the executor's queue.
 */
package cn.com.quadarix.corelib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtil {
    private ExecutorService mExecutorService = null;
    private static ThreadPoolUtil sThreadPoolUtil = null;

    private ThreadPoolUtil() {
        mExecutorService = Executors.newFixedThreadPool(10);
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized ThreadPoolUtil getInstance() {
       if (sThreadPoolUtil == null) {
           sThreadPoolUtil = new ThreadPoolUtil();
       }
       return sThreadPoolUtil;
    }

    public void pushRunnable(Runnable runnable) {
        mExecutorService.execute(runnable);
    }
}
