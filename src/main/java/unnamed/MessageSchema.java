/*
 * Separates a message's field layout from the writer that outputs it.
 */
package unnamed;

/** Writes a message's fields through a writer (a kind-11 NativePlatformHandler). */
public interface MessageSchema {
    void writeTo(ProtoMessage message, NativePlatformHandler writer);
}
