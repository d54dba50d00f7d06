/*
 * Creates, checks for and deletes web-push keys per instance string. Creation and the check
 * declare I/O, keystore and security exceptions, while removal declares none, so callers need no
 * handler for it.
 */
package unnamed;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

public interface WebPushKeyManager {
    void generateWebPushKeys(String instance) throws IOException, GeneralSecurityException;

    boolean hasWebPushKeys(String instance)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException,
            CertificateException;

    void removeWebPushKeys(String instance);
}
