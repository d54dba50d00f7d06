/*
 * Forwards each success event unchanged to the wrapped EventSinkImpl; kind is stored alongside but
 * never affects forwarding.
 */
package unnamed;

/** The sink a stream handler keeps for its listener; kind says which stream (1: connectivity). */
public final class SinkWrapper implements EventSinkHandle {
    public final EventSinkImpl sink;
    public final int kind;

    public SinkWrapper(EventSinkImpl sink, int kind) {
        this.sink = sink;
        this.kind = kind;
    }

    @Override
    public void success(Object event) {
        sink.success(event);
    }
}
