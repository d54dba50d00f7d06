/*
 * Immutable; arguments is whatever the codec decoded, so handlers cast it, for example to Map.
 */
package unnamed;

/** One incoming method call: its method name and its decoded arguments. */
public final class MethodCallInfo {
    public final String method;
    public final Object arguments;

    public MethodCallInfo(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
