/*
 * Immutable entry of FragmentHostManager's launchedFragments deque; its who resolves through that
 * manager's fragment store.
 */
package unnamed;

/** A permission request a fragment launched: the fragment's who and its request code. */
public final class LaunchedFragmentInfo {
    public final String who;
    public final int requestCode;

    public LaunchedFragmentInfo(String who, int requestCode) {
        this.who = who;
        this.requestCode = requestCode;
    }
}
