/*
 * Receives the exception of a failed operation; PendingTask and AudioEventTask call it.
 */
package unnamed;

public interface FailureListener {
    void onFailed(Exception e);
}
