/*
 * Call handlers report their outcome through these methods; ResultReply encodes each one as the
 * reply.
 */
package unnamed;

/** The answer to one method call: success, error or notImplemented. */
public interface CallResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
