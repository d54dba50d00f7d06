/*
 * Switches a window between fitting the system bars and drawing behind them. From API 30 the
 * platform setter is used; before that, the three layout flags are cleared or set while every
 * other visibility bit is kept.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.Window;

public final class WindowUtils {
    // LAYOUT_STABLE | LAYOUT_HIDE_NAVIGATION | LAYOUT_FULLSCREEN
    private static final int EDGE_TO_EDGE_FLAGS = 1792;

    /** Before API 30 the decor view's layout flags say it. */
    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(decorFitsSystemWindows);
            return;
        }
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(decorFitsSystemWindows
                ? flags & ~EDGE_TO_EDGE_FLAGS : flags | EDGE_TO_EDGE_FLAGS);
    }
}
