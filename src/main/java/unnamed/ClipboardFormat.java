/*
 * Only plain text is defined, so callers have one format.
 */
package unnamed;

/** The clipboard formats a caller may ask for. */
public enum ClipboardFormat {
    PLAIN_TEXT
}
