/*
 * Only stores the window callback, which is final after construction.
 */
package unnamed;

import android.view.Window;

/** An action bar drawn by a toolbar; the items picked on it go to the window's callback. */
public final class ToolbarActionBarImpl {
    public final Window.Callback windowCallback;

    public ToolbarActionBarImpl(Window.Callback windowCallback) {
        this.windowCallback = windowCallback;
    }
}
