/*
 * Lets a Runnable report a boolean back, since lambdas can't assign captured locals.
 */
package unnamed;

/** A mutable flag that a task sets for its caller. */
public final class FlagRef {
    public boolean value;
}
