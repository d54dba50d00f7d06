/*
 * ASCII byte arrays whose trailing zero byte is part of each info value, giving the key,
 * content-encryption-key and nonce derivations distinct inputs.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

/** RFC 8291's HKDF info strings. */
public final class WebPushConstants {
    public static final byte[] KEY_INFO = "WebPush: info\0".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] CEK_INFO = "Content-Encoding: aes128gcm\0".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] NONCE_INFO = "Content-Encoding: nonce\0".getBytes(StandardCharsets.US_ASCII);

    private WebPushConstants() {
    }
}
