/*
 * Applies system UI flags and bar colours to one activity's window and remembers the last style
 * applied. updateOverlays copies overlayFlags to the decor view as they stand, so callers set the
 * flags first.
 */
package unnamed;

import android.app.Activity;
import android.view.Window;

/** The platform plugin's system UI state over one activity. */
public final class SystemUiController {
    public final Activity activity;
    public int overlayFlags;
    public boolean edgeToEdge;
    public SystemUiStyle currentStyle;

    public SystemUiController(Activity activity) {
        this.activity = activity;
    }

    public void updateOverlays() {
        activity.getWindow().getDecorView().setSystemUiVisibility(overlayFlags);
    }

    public void applyStyle(SystemUiStyle style) {
        Window window = activity.getWindow();
        if (style.statusBarColor != null) {
            window.setStatusBarColor(style.statusBarColor);
        }
        if (style.navigationBarColor != null) {
            window.setNavigationBarColor(style.navigationBarColor);
        }
        // Recorded even when both colours are null and the window was left unchanged.
        currentStyle = style;
    }
}
