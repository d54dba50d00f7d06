/*
 * Owns one PendingTask and completes its future, by setResult or setException, for whoever reads
 * the public task field.
 */
package unnamed;

/** The producer's side of a PendingTask: completes it once with a result or an exception. */
public final class TaskSource {
    public final PendingTask task = new PendingTask();

    public void setResult(Object result) {
        task.future.set(result);
    }

    public void setException(Exception e) {
        task.future.setException(e);
    }
}
