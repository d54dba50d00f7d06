/*
 * An immutable pair of boxed colour ints; boxing lets null mean no change, which
 * SystemUiController.applyStyle skips.
 */
package unnamed;

/** Colours for the system bars; a null colour leaves that bar as it is. */
public final class SystemUiStyle {
    public final Integer statusBarColor;
    public final Integer navigationBarColor;

    public SystemUiStyle(Integer statusBarColor, Integer navigationBarColor) {
        this.statusBarColor = statusBarColor;
        this.navigationBarColor = navigationBarColor;
    }
}
