package unnamed;

/** A method call's reply, as the coroutine cases see it. ResultReply implements it. */
public interface ReplyCallback extends CallResult {
}
