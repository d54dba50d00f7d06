/*
 * Holds the shared services and the current connectivity sink; refresh pushes a snapshot of the
 * active network's transports to that sink.
 */
package unnamed;

import android.net.ConnectivityManager;

/**
 * What the plugin's channel handlers share: the push services behind localization, the
 * connectivity checker, and the connectivity stream's sink while someone listens.
 */
public final class PluginState {
    public final PushServices services;
    public final ConnectivityChecker connectivity;
    public SinkWrapper eventSink;

    public PluginState(PushServices services, ConnectivityChecker connectivity) {
        this.services = services;
        this.connectivity = connectivity;
    }

    /** Sends the active network's connection kinds to the sink, when one is set. */
    public void refresh() {
        // With no sink set, refresh does nothing; with no active network, the event sent is
        // [none].
        if (eventSink != null) {
            ConnectivityManager manager = connectivity.connectivityManager;
            eventSink.success(ConnectivityChecker.describeCapabilities(
                    manager.getNetworkCapabilities(manager.getActiveNetwork())));
        }
    }
}
