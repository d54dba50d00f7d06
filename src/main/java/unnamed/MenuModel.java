package unnamed;

import android.view.Menu;

/** The menu a menu callback is told about; the window callback takes it as a Menu. */
public interface MenuModel extends Menu {
}
