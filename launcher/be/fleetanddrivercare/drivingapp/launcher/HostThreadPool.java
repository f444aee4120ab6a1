package be.fleetanddrivercare.drivingapp.launcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Picasso's thread pool as Android runs it: on a network change Picasso sets the pool's core size,
 * then its maximum, to the thread count of that network (4 on Wi-Fi). Android's ThreadPoolExecutor
 * takes a core size above the maximum there (an Android change kept for this order of calls); the
 * JVM's throws, and the app's crash handler then ends the run. The pool ends with both sizes set, as on Android.
 */
@Implements(className = "com.squareup.picasso.PicassoExecutorService", isInAndroidSdk = false)
public class HostThreadPool {
    /**
     * The Picasso executor itself, a ThreadPoolExecutor.
     */
    @RealObject
    private ThreadPoolExecutor pool;

    @Implementation
    protected void setThreadCount(int threadCount) {
        // When growing, the maximum is raised first so the core size never exceeds it: 3 to 4 sets
        // max 4, then core 4. When shrinking, core goes down first, then max.
        if (threadCount > pool.getMaximumPoolSize()) {
            pool.setMaximumPoolSize(threadCount);
        }
        pool.setCorePoolSize(threadCount);
        pool.setMaximumPoolSize(threadCount);
    }
}
