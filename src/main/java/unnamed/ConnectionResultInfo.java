/*
 * Immutable: the status is fixed at construction and exposed as a public final field.
 */
package unnamed;

/** The outcome of binding to a Play services API; status 0 is success. */
public final class ConnectionResultInfo {
    public final int statusCode;

    public ConnectionResultInfo(int statusCode) {
        this.statusCode = statusCode;
    }
}
