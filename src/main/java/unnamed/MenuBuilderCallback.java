/*
 * Told when an item of a MenuModel is selected and when that menu closes.
 */
package unnamed;

import android.view.MenuItem;

public interface MenuBuilderCallback {
    boolean onMenuItemSelected(MenuModel menu, MenuItem item);

    void onMenuClosed(MenuModel menu);
}
