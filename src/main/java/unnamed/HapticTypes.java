/*
 * Maps a kind to itself when it falls in 0 to 7: 3 gives 3, while 8 or -2 give -1.
 */
package unnamed;

/** The haptic feedback kinds, in the order performHapticFeedback switches on them. */
public final class HapticTypes {
    /** The kind's position in that order, or -1 for none of the eight. */
    public static int indexOf(int kind) {
        return kind >= 0 && kind < 8 ? kind : -1;
    }
}
