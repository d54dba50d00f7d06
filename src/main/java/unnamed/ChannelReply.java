package unnamed;

/** A method call's reply handed to a coroutine case. ResultReply implements it. */
public interface ChannelReply extends ReplyCallback {
}
