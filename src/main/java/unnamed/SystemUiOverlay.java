/*
 * Two values naming which group of system bars a setting covers.
 */
package unnamed;

/** The system bars an app may keep shown: the status bar on top, the navigation bar below. */
public enum SystemUiOverlay {
    TOP_OVERLAYS,
    BOTTOM_OVERLAYS
}
