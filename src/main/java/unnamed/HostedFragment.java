/*
 * The default permission-result handler does nothing, so results sent to a plain instance are
 * dropped.
 */
package unnamed;

/** A fragment of a FragmentHostManager; a subclass overrides what it does with permission results. */
public class HostedFragment {
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
