/*
 * Keeps one PluginState reference, set once at construction and never replaced.
 */
package unnamed;

/** Holds the plugin state that the connectivity stream's handler feeds. */
public final class StreamHandlerHost {
    public final PluginState state;

    public StreamHandlerHost(PluginState state) {
        this.state = state;
    }
}
