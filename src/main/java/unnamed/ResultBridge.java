/*
 * Turns a failure into an error reply with code "error" and the exception's message; a null
 * message stays null.
 */
package unnamed;

/** Hands a background task's outcome to a method call's reply. */
public final class ResultBridge {
    public final ReplySink result;

    public ResultBridge(ReplySink result) {
        this.result = result;
    }

    public void fail(Exception e) {
        result.error("error", e.getMessage(), null);
    }
}
