// Stand-in for AppCompat's Toolbar (Google's repository is out of reach here): only its item
// listener and the menu providers that may take a click first.
package androidx.appcompat.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.ToolbarItemListener;

public class Toolbar {
    public ToolbarItemListener mOnMenuItemClickListener;
    public final MenuHost W = new MenuHost();

    public static final class MenuHost {
        public final List<BooleanSupplier> providers = new ArrayList<>();

        /** Whether a menu provider takes the click. */
        public boolean a() {
            for (BooleanSupplier provider : providers) {
                if (provider.getAsBoolean()) {
                    return true;
                }
            }
            return false;
        }
    }
}
