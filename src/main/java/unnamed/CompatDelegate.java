/*
 * Relays the closing of the action bar's menu to whatever Window.Callback the window holds at that
 * moment.
 */
package unnamed;

import android.view.Window;

/** The compat delegate of an activity's window, for its action menu. */
public final class CompatDelegate {
    public final Window window;

    public CompatDelegate(Window window) {
        this.window = window;
    }

    /** Tells the window's callback that the action bar's menu (feature 108) closed. */
    public void checkCloseActionMenu(MenuModel menu) {
        // Read on every call; with no callback set, the close goes unreported.
        Window.Callback callback = window.getCallback();
        if (callback != null) {
            callback.onPanelClosed(108, menu);
        }
    }
}
