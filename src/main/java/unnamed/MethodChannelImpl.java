/*
 * Links a channel name to a MethodCallListener: setHandler registers or removes this object with
 * the messenger. Each incoming message is decoded, dispatched to the listener and answered through
 * a ResultReply bound to that message's reply.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * A named method channel: decodes each call that arrives on it and hands it to the handler,
 * whose answer goes back encoded as the reply.
 */
public final class MethodChannelImpl implements PluginMessenger.MessageHandler {
    private final PluginMessenger messenger;
    private final String name;
    private final StandardCodecImpl codec;
    private final Object taskQueue;
    private MethodCallListener handler;

    public MethodChannelImpl(PluginMessenger messenger, String name, StandardCodecImpl codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.taskQueue = taskQueue;
    }

    public void setHandler(MethodCallListener handler) {
        this.handler = handler;
        // Registering itself rather than the listener lets the channel decode first; a null
        // handler unregisters, so no message arrives while handler is null.
        messenger.setMessageHandler(name, handler != null ? this : null, taskQueue);
    }

    @Override
    public void onMessage(ByteBuffer message, PluginMessenger.BinaryReply reply) {
        handler.onMethodCall(codec.decodeMethodCall(message), new ResultReply(codec, reply));
    }
}
