/*
 * Creates an engine of the kind fixed at construction from a Provider the caller picks;
 * CryptoEngines builds one per constant from its ordinal.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

/** Creates one kind of JCA engine (0 KeyFactory, 1 KeyAgreement, 2 Cipher) from a given Provider. */
public final class ProviderEngine {
    public final int kind;

    public ProviderEngine(int kind) {
        this.kind = kind;
    }

    public Object create(String algorithm, Provider provider) throws GeneralSecurityException {
        switch (kind) {
            case 0:
                return KeyFactory.getInstance(algorithm, provider);
            case 1:
                return KeyAgreement.getInstance(algorithm, provider);
            // Every kind other than 0 and 1 lands here, so any out-of-range value yields a Cipher.
            default:
                return Cipher.getInstance(algorithm, provider);
        }
    }
}
