/*
 * Encodes a P-256 public key as text: Tink writes the point as 0x04 followed by 32-byte X and Y,
 * and Android Base64 renders it URL-safe.
 */
package unnamed;

import android.util.Base64;

import com.google.crypto.tink.subtle.EllipticCurves;

import java.security.GeneralSecurityException;
import java.security.interfaces.ECPublicKey;

public final class KeyEncoding {
    private KeyEncoding() {
    }

    /** The 65-byte uncompressed P-256 point of the key, base64url without padding or wrap. */
    public static String encodePublicKey(ECPublicKey key) throws GeneralSecurityException {
        byte[] point = EllipticCurves.pointEncode(EllipticCurves.CurveType.NIST_P256,
                EllipticCurves.PointFormatType.UNCOMPRESSED, key.getW());
        // The 65 bytes become 87 characters: 84 for 21 full 3-byte groups and 3 for the last two
        // bytes, with no '=' padding.
        return Base64.encodeToString(point, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
