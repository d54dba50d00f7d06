/*
 * Defines both directions of binary messaging: incoming messages go to the handler registered for
 * their channel, which answers through BinaryReply, and send pushes a message out with an optional
 * reply callback.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * The engine's binary messenger as the plugins see it: one handler per channel name for the
 * messages that arrive, and encoded messages sent out on a channel.
 */
public interface PluginMessenger {
    /** Receives one encoded message and answers it through reply; a null answer means none. */
    interface MessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    /** A null handler removes the channel's handler. */
    void setMessageHandler(String channel, MessageHandler handler, Object taskQueue);

    /** The callback, when given, gets the encoded reply. */
    void send(String channel, ByteBuffer message, BinaryReply callback);
}
