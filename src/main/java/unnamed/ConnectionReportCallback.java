/*
 * A single-method callback that is passed a ConnectionResultInfo as an event.
 */
package unnamed;

public interface ConnectionReportCallback {
    void onEvent(ConnectionResultInfo result);
}
