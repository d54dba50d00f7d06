package unnamed;

import com.google.crypto.tink.internal.EllipticCurvesUtil;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/** Curve checks, through Tink. */
public final class CurveChecks {
    private CurveChecks() {
    }

    public static void checkPointOnCurve(ECPoint point, EllipticCurve curve) throws GeneralSecurityException {
        EllipticCurvesUtil.checkPointOnCurve(point, curve);
    }

    public static BigInteger getModulus(EllipticCurve curve) throws GeneralSecurityException {
        return EllipticCurvesUtil.getModulus(curve);
    }
}
