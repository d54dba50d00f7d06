/*
 * Tasks given to INSTANCE run one after another in submission order on a single thread; being a
 * daemon, that thread doesn't keep the JVM alive.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The shared background executor: one daemon thread that runs tasks in turn. */
public final class BackgroundExecutor {
    public static final ExecutorService INSTANCE = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BackgroundExecutor");
        thread.setDaemon(true);
        return thread;
    });

    private BackgroundExecutor() {
    }
}
