/*
 * Maps a NetworkCapabilities object to the list of transport names sent on the connectivity event
 * stream; PluginState calls it with the active network's capabilities. A new list is built on
 * every call, and it is never empty.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.ArrayList;

/** Tells which kinds of connection a network uses, by the names the connectivity channel sends. */
public final class ConnectivityChecker {
    public final ConnectivityManager connectivityManager;

    public ConnectivityChecker(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    /** One name per transport of the network; no network, or none of these transports, is "none". */
    public static ArrayList describeCapabilities(NetworkCapabilities capabilities) {
        ArrayList types = new ArrayList<>();
        // getNetworkCapabilities gives null when there is no active network, so null is handled
        // here and not by callers.
        if (capabilities != null) {
            // The checks are independent, so one network can report several names in this fixed
            // order: a VPN over Wi-Fi gives [wifi, vpn].
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                types.add("wifi");
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                types.add("ethernet");
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                types.add("vpn");
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                types.add("mobile");
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                types.add("bluetooth");
            }
        }
        if (types.isEmpty()) {
            types.add("none");
        }
        return types;
    }
}
