package unnamed;

import com.google.crypto.tink.subtle.Hkdf;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;

public final class CommonUtils {
    private CommonUtils() {
    }

    /** Closes c; when cause is non-null, a failure to close is added to it as suppressed. */
    public static void closeFinally(Closeable c, Throwable cause) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Throwable closeError) {
            if (cause == null) {
                throw closeError instanceof IOException
                        ? new UncheckedIOException((IOException) closeError) : (RuntimeException) closeError;
            }
            cause.addSuppressed(closeError);
        }
    }

    /** HKDF (RFC 5869) with HMAC-SHA256, giving size bytes. */
    public static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info, int size) throws GeneralSecurityException {
        return Hkdf.computeHkdf("HMACSHA256", ikm, salt, info, size);
    }
}
