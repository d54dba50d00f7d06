package unnamed;

/** An action menu view's listener for its clicked items. */
public interface MenuItemClickListener {
}
