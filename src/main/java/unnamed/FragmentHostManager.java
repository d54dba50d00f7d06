/*
 * Pairs a deque of launched requests with a who-to-fragment map, so a request's who resolves to
 * its fragment; findFragmentByWho gives null for an unknown who.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.HashMap;

/** The fragments of a host and their permission requests, oldest first. */
public final class FragmentHostManager {
    public final ArrayDeque<LaunchedFragmentInfo> launchedFragments = new ArrayDeque<>();
    public final FragmentStore fragmentStore = new FragmentStore();

    /** The active fragments, by their who. */
    public static final class FragmentStore {
        public final HashMap<String, HostedFragment> active = new HashMap<>();

        public HostedFragment findFragmentByWho(String who) {
            return active.get(who);
        }
    }
}
