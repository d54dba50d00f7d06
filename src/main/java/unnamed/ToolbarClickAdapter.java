/*
 * Keeps the target toolbar in a final public field set at construction.
 */
package unnamed;

import androidx.appcompat.widget.Toolbar;

/** Hands the clicks of a toolbar's action menu view to that toolbar. */
public final class ToolbarClickAdapter implements MenuItemClickListener {
    public final Toolbar toolbar;

    public ToolbarClickAdapter(Toolbar toolbar) {
        this.toolbar = toolbar;
    }
}
