/*
 * Loads an instance's stored web-push key pair and auth secret, decrypting the private key with an
 * AES key held in the Android keystore. load fetches the KeyRecord through services, decrypts and
 * decodes it, and fills keyPair and auth; getSecretKey finds or creates the keystore key under one
 * fixed alias shared by all instances.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.google.crypto.tink.subtle.EllipticCurves;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** An instance's web-push keys from the keys table; the private key is sealed by the keystore's key. */
public final class StoredWebPushKeys {
    private static final String ALIAS = "UnifiedPush";
    /**
     * Every record field is decoded with these flags: URL-safe alphabet, no padding, no line
     * wrapping.
     */
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    public final String instance;
    public final PushServices services;
    public KeyPair keyPair;
    public byte[] auth;

    public StoredWebPushKeys(String instance, PushServices services) {
        this.instance = instance;
        this.services = services;
    }

    public static SecretKey getSecretKey() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Reuses the existing key when the alias is present, since a new key could not open what
        // the old one sealed.
        if (keyStore.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    public StoredWebPushKeys load() throws IOException, GeneralSecurityException {
        KeyRecord record = services.findKeys(instance);
        // No record yields null rather than this, and keyPair and auth stay unset.
        if (record == null) {
            return null;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // GCM with a 128-bit tag and the record's stored IV; a mismatched key, IV or ciphertext
        // makes doFinal throw AEADBadTagException.
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(),
                new GCMParameterSpec(128, Base64.decode(record.iv, BASE64_FLAGS)));
        byte[] encoded = cipher.doFinal(Base64.decode(record.privateKey, BASE64_FLAGS));
        KeyFactory factory = KeyFactory.getInstance("EC");
        ECPrivateKey privateKey = (ECPrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
        // The public key is rebuilt from its uncompressed P-256 point using the decrypted private
        // key's curve parameters, so both keys must be on that curve.
        ECPublicKeySpec publicSpec = new ECPublicKeySpec(EllipticCurves.pointDecode(EllipticCurves.CurveType.NIST_P256,
                EllipticCurves.PointFormatType.UNCOMPRESSED, Base64.decode(record.publicKey, BASE64_FLAGS)),
                privateKey.getParams());
        keyPair = new KeyPair(factory.generatePublic(publicSpec), privateKey);
        auth = Base64.decode(record.auth, BASE64_FLAGS);
        return this;
    }
}
