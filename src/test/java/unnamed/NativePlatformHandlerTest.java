/*
 * Checks that isDialableChar accepts exactly the digits, '#' and '*'.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativePlatformHandlerTest {
    @Test
    public void onlyDigitsHashAndStarAreDialable() {
        for (char c : "0123456789#*".toCharArray()) {
            assertTrue(String.valueOf(c), NativePlatformHandler.isDialableChar(c));
        }
        // Letters, spaces, '/' and '+' are all rejected.
        for (char c : "a /+".toCharArray()) {
            assertFalse(String.valueOf(c), NativePlatformHandler.isDialableChar(c));
        }
    }
}
