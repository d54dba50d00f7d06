/*
 * Adapts the messenger's BinaryReply to CallResult, so handlers never touch bytes: success and
 * error go through the codec's envelope encoders, and the one reply wrapped here receives the
 * result.
 */
package unnamed;

/**
 * The answer to one method call: encodes the outcome with the channel's codec and replies with
 * it. notImplemented replies with no message at all.
 */
public final class ResultReply implements ChannelReply, ReplySink {
    private final StandardCodecImpl codec;
    /**
     * Bound to a single incoming message; each ResultReply answers only that message.
     */
    private final PluginMessenger.BinaryReply reply;

    public ResultReply(StandardCodecImpl codec, PluginMessenger.BinaryReply reply) {
        this.codec = codec;
        this.reply = reply;
    }

    @Override
    public void success(Object result) {
        reply.reply(codec.encodeSuccessEnvelope(result));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void notImplemented() {
        reply.reply(null);
    }
}
