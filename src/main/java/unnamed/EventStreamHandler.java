/*
 * onListen receives the sink for a new listener; onCancel ends that stream.
 */
package unnamed;

public interface EventStreamHandler {
    void onListen(Object arguments, EventSinkHandle events);

    void onCancel(Object arguments);
}
