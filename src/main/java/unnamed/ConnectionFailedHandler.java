/*
 * A single callback handed a ConnectionResultInfo, whose statusCode 0 means success.
 */
package unnamed;

public interface ConnectionFailedHandler {
    void onConnectionFailed(ConnectionResultInfo result);
}
