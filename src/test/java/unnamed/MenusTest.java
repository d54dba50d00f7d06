/*
 * Checks the handler's menu and permission adapters against hand-built framework objects. Host
 * records callbacks in calls: opened menus as their id followed by the menu, closed panels as the
 * negated id, and closed menu models as themselves. Item selection travels from an ActionMenuView
 * listener through a toolbar adapter to the activity, or to the toolbar's menu providers.
 * Permission results reach a hosted fragment only through a launched-fragment entry whose key
 * names an active fragment.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.*;
import android.net.Uri;
import android.view.*;
import androidx.appcompat.widget.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.*;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    /**
     * One set-up activity serves as both the menu callback and the window host.
     */
    private final Host host = Robolectric.setupActivity(Host.class);

    public static class Host extends Activity implements MenuBuilderCallback {
        final List<Object> calls = new ArrayList<>();
        /**
         * Only item id 1 is handled by the activity.
         */
        public boolean onOptionsItemSelected(MenuItem i) { return i.getItemId() == 1; }
        public boolean onMenuOpened(int id, Menu m) { return calls.addAll(List.of(id, m)); }
        public void onPanelClosed(int id, Menu m) { calls.add(-id); }
        public void onMenuClosed(MenuModel m) { calls.add(m); }
        public boolean onMenuItemSelected(MenuModel m, MenuItem i) { return false; }
    }

    /**
     * RoboMenu supplies a working menu, so the model can go wherever a MenuModel is required.
     */
    static class Model extends RoboMenu implements MenuModel {}

    @Test
    public void itemSelection() {
        var toolbar = new Toolbar();
        var view = new ActionMenuView();
        var handler = new NativePlatformHandler(view, 0);
        var item = new RoboMenuItem(1);
        var other = new RoboMenuItem(2);
        // With no listener the selection is false. With only the toolbar adapter it is still
        // false, because the toolbar has no listener of its own yet.
        assertFalse(handler.onMenuItemSelected(null, item));
        view.mOnMenuItemClickListener = new ToolbarClickAdapter(toolbar);
        assertFalse(handler.onMenuItemSelected(null, item));
        toolbar.mOnMenuItemClickListener = new CallbackHolder(new ToolbarActionBarImpl(host), 0);
        // The full chain now reaches the host, which handles id 1 but not id 2.
        assertTrue(handler.onMenuItemSelected(null, item));
        assertFalse(handler.onMenuItemSelected(null, other));
        // The provider is a predicate that claims only the other item, so id 2 becomes handled.
        toolbar.mMenuHostHelper.providers.add(other::equals);
        assertTrue(handler.onMenuItemSelected(null, other));
    }

    @Test
    public void menuOpenAndClose() {
        var menu = new Model();
        var view = new ActionMenuView();
        var handler = new NativePlatformHandler(view, 0);
        // Without a callback on the view, closing records nothing.
        handler.onMenuClosed(menu);
        view.mMenuBuilderCallback = host;
        handler.onMenuClosed(menu);
        handler = new NativePlatformHandler(new CompatDelegate(host.getWindow()), 0);
        assertTrue(handler.onMenuOpened(menu));
        handler.onMenuVisibilityChanged(menu, true);
        // The order is: the closed model from the second close, then the opened id and menu, then
        // the visibility call's onPanelClosed as the negated id.
        assertEquals(List.of(menu, 108, menu, -108), host.calls);
    }

    @Test
    public void permissionResults() {
        var manager = new FragmentHostManager();
        manager.fragmentStore.active.put("f", new HostedFragment() {
            public void onRequestPermissionsResult(int code, String[] names, int[] grants) {
                host.calls.add(code + Arrays.toString(names) + Arrays.toString(grants));
            }
        });
        var handler = new NativePlatformHandler(manager, 0);
        // TreeMap fixes the key order as A then B, so the recorded names and grants are
        // predictable.
        var results = new TreeMap<>(Map.of("A", true, "B", false));
        // With no launched-fragment entry, nothing is delivered.
        handler.onRequestPermissionsResult(results);
        manager.launchedFragments.add(new LaunchedFragmentInfo("f", 7));
        manager.launchedFragments.add(new LaunchedFragmentInfo("gone", 8));
        handler.onRequestPermissionsResult(results);
        handler.onRequestPermissionsResult(results);
        // Only one delivery, to f with code 7, is recorded, with 0 for true and -1 for false. The
        // repeat call and the "gone" entry, which has no active fragment, add nothing.
        assertEquals(List.of("7[A, B][0, -1]"), host.calls);
    }

    @Test
    public void contentInfoAndTextView() {
        var uri = Uri.parse("content://a");
        var link = Uri.parse("https://a");
        // An empty label and no MIME types are enough to build the content info.
        var handler = new NativePlatformHandler(uri, new ClipDescription("", new String[0]), link);
        var info = ((ContentInfoApi25) handler.delegate).info;
        assertEquals(List.of(uri, link), List.of(info.getContentUri(), info.getLinkUri()));
        var text = new android.widget.TextView(host);
        // The text view is handed to the helper unchanged.
        assertSame(text, ((TextViewHelper) new NativePlatformHandler(text).delegate).view);
    }
}
