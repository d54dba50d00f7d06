/*
 * The return value reports whether the click was handled.
 */
package unnamed;

import android.view.MenuItem;

/** Toolbar's listener for a clicked menu item. */
public interface ToolbarItemListener {
    boolean onMenuItemClick(MenuItem item);
}
