// Stand-in for AppCompat's Toolbar (Google's repository is out of reach here): only its item
// listener and the menu providers that may take a click first.
package androidx.appcompat.widget;

import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import unnamed.ToolbarItemListener;

/**
 * AppCompat's Toolbar extends ViewGroup; this one is not a View and holds only the click routing.
 */
public class Toolbar {
    public ToolbarItemListener mOnMenuItemClickListener;
    public final MenuHostHelper mMenuHostHelper = new MenuHostHelper();

    public static final class MenuHostHelper {
        public final List<Predicate<MenuItem>> providers = new ArrayList<>();

        /** Whether a menu provider takes the click on item. */
        public boolean onMenuItemSelected(MenuItem item) {
            for (Predicate<MenuItem> provider : providers) {
                if (provider.test(item)) {
                    return true;
                }
            }
            return false;
        }
    }
}
