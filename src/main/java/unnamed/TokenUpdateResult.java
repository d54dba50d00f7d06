/*
 * The constructor casts tokens to Set, so any non-Set object throws ClassCastException there,
 * while null passes through.
 */
package unnamed;

import java.util.Set;

/** Whether a token task succeeded, and the (distributor, connectorToken) pairs it found. */
public final class TokenUpdateResult {
    public final boolean success;
    public final Set tokens;

    public TokenUpdateResult(boolean success, Object tokens) {
        this.success = success;
        this.tokens = (Set) tokens;
    }
}
