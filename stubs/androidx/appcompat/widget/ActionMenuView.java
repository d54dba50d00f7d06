// Stand-in for AppCompat's ActionMenuView (Google's repository is out of reach here): only the
// two listeners the project's code reads.
package androidx.appcompat.widget;

import unnamed.MenuBuilderCallback;
import unnamed.MenuItemClickListener;

/**
 * AppCompat's ActionMenuView extends LinearLayoutCompat; this class is not a View at all.
 */
public class ActionMenuView {
    public MenuItemClickListener mOnMenuItemClickListener;
    public MenuBuilderCallback mMenuBuilderCallback;
}
