/*
 * Each add call registers one Guava callback on the shared future and returns this, so calls
 * chain; the callback for the other outcome does nothing.
 */
package unnamed;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

/** A background task's outcome; listeners run on the completing thread, or at once if done. */
public final class PendingTask {
    final SettableFuture<Object> future = SettableFuture.create();

    public PendingTask addOnSuccessListener(SuccessListener listener) {
        return listen(listener, e -> { });
    }

    public PendingTask addOnFailureListener(FailureListener listener) {
        return listen(result -> { }, listener);
    }

    private PendingTask listen(SuccessListener onSuccess, FailureListener onFailure) {
        Futures.addCallback(future, new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                onSuccess.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable e) {
                // The future must fail with an Exception, since the Throwable is cast before it
                // reaches the listener.
                onFailure.onFailed((Exception) e);
            }
        }, MoreExecutors.directExecutor());
        return this;
    }
}
