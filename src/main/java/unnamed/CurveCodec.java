package unnamed;

import com.google.crypto.tink.subtle.EllipticCurves;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/** EC point coding for the curve and point format ids of WebPushConstants, through Tink. */
public final class CurveCodec {
    private CurveCodec() {
    }

    public static byte[] encodePoint(int curve, int pointFormat, ECPoint point) throws GeneralSecurityException {
        return EllipticCurves.pointEncode(EllipticCurves.CurveType.values()[curve],
                EllipticCurves.PointFormatType.values()[pointFormat], point);
    }

    public static ECPoint decodePoint(int curve, byte[] encoded, int pointFormat) throws GeneralSecurityException {
        return EllipticCurves.pointDecode(EllipticCurves.CurveType.values()[curve],
                EllipticCurves.PointFormatType.values()[pointFormat], encoded);
    }

    public static BigInteger computeY(BigInteger x, boolean lsb, EllipticCurve curve) throws GeneralSecurityException {
        return EllipticCurves.getY(x, lsb, curve);
    }
}
