/*
 * Told when a menu opens and when its visibility changes, closing included.
 */
package unnamed;

public interface MenuPresenterCallback {
    boolean onMenuOpened(MenuModel menu);

    void onMenuVisibilityChanged(MenuModel menu, boolean allMenusAreClosing);
}
