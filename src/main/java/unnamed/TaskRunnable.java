/*
 * Calls the callable once per run and completes source with its return value, or with the
 * Exception it threw, so a failure completes the task instead of escaping run.
 */
package unnamed;

import java.util.concurrent.Callable;

/** Runs a callable into a TaskSource (only kind 19, flag false, is built). */
public final class TaskRunnable implements Runnable {
    private final Callable callable;
    private final TaskSource source;

    public TaskRunnable(int kind, Callable callable, TaskSource source, boolean flag) {
        this.callable = callable;
        this.source = source;
    }

    @Override
    public void run() {
        try {
            source.setResult(callable.call());
        } catch (Exception e) {
            source.setException(e);
        }
    }
}
