/*
 * Implemented by NativePlatformHandler; callers cast the returned Object to the engine type they
 * asked for.
 */
package unnamed;

import java.security.GeneralSecurityException;

/** Creates a JCA engine (KeyFactory, KeyAgreement, Cipher) for an algorithm. */
public interface EngineStrategy {
    Object getInstance(String algorithm) throws GeneralSecurityException;
}
