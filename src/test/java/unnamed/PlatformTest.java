/*
 * Drives the system-UI, haptic and clipboard paths of a handler built on a SystemUiController for
 * a Robolectric activity. Results are read back from the activity's decor view, window and
 * clipboard. Each helper makes one handler call and returns the decor view's visibility flags, so
 * every assertion sees the flags exactly as that call left them.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.Uri;
import android.os.*;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final SystemUiController controller = new SystemUiController(activity);
    private final NativePlatformHandler handler = new NativePlatformHandler(controller, 0);

    private int overlays(SystemUiOverlay... overlays) {
        // The overlays are copied into an ArrayList before being passed to the handler.
        handler.applySystemUiFlags(new ArrayList<>(List.of(overlays)));
        return activity.getWindow().getDecorView().getSystemUiVisibility();
    }

    private int mode(int mode) {
        handler.setSystemUiMode(mode);
        return activity.getWindow().getDecorView().getSystemUiVisibility();
    }

    @Test
    public void systemUi() {
        assertEquals(1280, overlays(SystemUiOverlay.values()));
        // The full overlay list and the empty list leave different flag values.
        assertEquals(5894, overlays());
        assertEquals(1798, mode(1));
        assertEquals(5894, mode(3));
        var window = activity.getWindow();
        // With a style set, mode 4 applies its status bar colour and stops fitting system windows.
        // Mode 2 then turns fitting back on.
        controller.currentStyle = new SystemUiStyle(0xff112233, null);
        assertEquals(0, mode(4));
        assertFalse(window.decorFitsSystemWindows());
        assertEquals(0xff112233, window.getStatusBarColor());
        assertEquals(3846, mode(2));
        assertTrue(window.decorFitsSystemWindows());
    }

    @Test
    public void haptics() {
        // The array is indexed by kind 0 to 8. Kinds 2 and 6 map to the same constant, as do kinds
        // 7 and 8.
        int[] constants = {0, 1, 3, 6, 4, 16, 3, 17, 17};
        for (int kind = 0; kind < 9; kind++) {
            handler.performHapticFeedback(kind);
            assertEquals(constants[kind], shadowOf(activity.getWindow().getDecorView()).lastHapticFeedbackPerformed());
        }
    }

    private CharSequence clip() {
        return handler.getClipboardData(ClipboardFormat.PLAIN_TEXT);
    }

    @Test
    public void clipboard() throws Exception {
        var clipboard = activity.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "text"));
        // A plain-text clip is returned as it is.
        assertEquals("text", clip());
        var file = Files.writeString(Files.createTempFile("", ""), "read");
        Robolectric.setupContentProvider(TextProvider.class, "a");
        // The authority "a" is followed by the absolute file path, so the provider's uri.getPath()
        // is the file's path, and its contents are read.
        clipboard.setPrimaryClip(ClipData.newRawUri("", Uri.parse("content://a" + file)));
        assertEquals("read", clip());
        clipboard.setPrimaryClip(ClipData.newRawUri("", Uri.parse("file://" + file)));
        // A file URI is not resolved, so no text is returned.
        assertNull(clip());
    }

    /** Serves the file at the URI's path. */
    public static class TextProvider extends SearchRecentSuggestionsProvider {
        public TextProvider() { setupSuggestions("a", 1); }
        /**
         * Every URI is reported as plain text, whatever its path.
         */
        public String getType(Uri uri) { return "text/plain"; }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
