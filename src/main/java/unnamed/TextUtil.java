package unnamed;

public final class TextUtil {
    private TextUtil() {
    }

    /** The prefix followed by the number, e.g. withNumber(5, "size: ") is "size: 5". */
    public static String withNumber(int number, String prefix) {
        return prefix + number;
    }
}
