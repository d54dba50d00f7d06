/*
 * Holds one TextView, set at construction and never replaced.
 */
package unnamed;

import android.widget.TextView;

/** Helper state over one text view. */
public final class TextViewHelper {
    public final TextView view;

    public TextViewHelper(TextView view) {
        this.view = view;
    }
}
