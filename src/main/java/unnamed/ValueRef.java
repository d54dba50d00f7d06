/*
 * An unsynchronised field that a task writes and its caller reads afterwards.
 */
package unnamed;

/** A mutable slot that a task fills in for its caller. */
public final class ValueRef {
    public Object value;
}
