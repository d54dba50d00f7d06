package unnamed;

/** A method call's reply, as the task listeners see it. ResultReply implements it. */
public interface ReplySink extends CallResult {
}
