/*
 * Only successful events can be sent; there is no error or end-of-stream method.
 */
package unnamed;

/** Where a stream handler sends the events of a stream while someone listens to it. */
public interface EventSinkHandle {
    void success(Object event);
}
