/*
 * Each event goes out as a success envelope on the named channel, without waiting for any answer.
 */
package unnamed;

/** The event sink of a named event channel: each event goes out on it as an encoded envelope. */
public final class EventSinkImpl implements EventSinkHandle {
    private final PluginMessenger messenger;
    private final String name;
    private final StandardCodecImpl codec;

    public EventSinkImpl(PluginMessenger messenger, String name, StandardCodecImpl codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    @Override
    public void success(Object event) {
        // Passing a null callback means no reply is expected for an event.
        messenger.send(name, codec.encodeSuccessEnvelope(event), null);
    }
}
