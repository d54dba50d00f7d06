// Stand-in for the Flutter engine's side of the binary messenger, which can't run here: it keeps
// the handler set for each channel name, delivers a message sent on a channel to that handler and
// hands the handler's encoded reply back to the sender (null when the channel has no handler).
// Handlers run at once on the sending thread; the task queue is not used.
package unnamed;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public final class EngineMessenger implements PluginMessenger {
    private final Map<String, MessageHandler> handlers = new HashMap<>();

    @Override
    public void setMessageHandler(String channel, MessageHandler handler, Object taskQueue) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        MessageHandler handler = handlers.get(channel);
        BinaryReply reply = callback != null ? callback : ignored -> { };
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
