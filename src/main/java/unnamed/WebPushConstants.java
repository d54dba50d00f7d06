package unnamed;

import java.nio.charset.StandardCharsets;

/** RFC 8291's HKDF info strings, and the ids of the P-256 curve and the uncompressed point format. */
public final class WebPushConstants {
    public static final byte[] KEY_INFO = "WebPush: info\0".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] CEK_INFO = "Content-Encoding: aes128gcm\0".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] NONCE_INFO = "Content-Encoding: nonce\0".getBytes(StandardCharsets.US_ASCII);
    // ordinals of Tink's EllipticCurves.CurveType.NIST_P256 and PointFormatType.UNCOMPRESSED
    public static final int CURVE = 0;
    public static final int POINT_FORMAT = 0;

    private WebPushConstants() {
    }
}
