/*
 * Tests web-push key management and payload decryption for instance "a" in the push database. Keys
 * are generated before every test under the device keystore provider. encrypt builds a real
 * encrypted record against the stored public key and auth secret, so decryptWebPushPayload can be
 * checked end to end. Malformed records are made by changing single bytes of a good one. The last
 * case covers CryptoEngines, whose strategies fail once the Conscrypt provider is removed.
 */
package unnamed;

import static org.junit.Assert.*;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.google.crypto.tink.subtle.EllipticCurves;
import com.google.crypto.tink.subtle.EllipticCurves.CurveType;
import com.google.crypto.tink.subtle.EllipticCurves.PointFormatType;
import com.google.crypto.tink.subtle.Hkdf;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.keystore.DeviceKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class WebPushTest {
    private NativePlatformHandler handler;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // The provider is added for each test and removed by name in tearDown, so none stays
        // installed afterwards.
        Security.addProvider(new DeviceKeyStoreProvider());
        handler = new NativePlatformHandler(RuntimeEnvironment.getApplication());
        db = PushDatabase.HOLDER.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
        handler.generateWebPushKeys("a");
    }

    @After
    public void tearDown() {
        Security.removeProvider("AndroidKeyStore");
    }

    /**
     * Reads one column for instance a and requires unpadded URL-safe Base64 before decoding it.
     */
    private byte[] column(String name) {
        String value = DatabaseUtils.stringForQuery(db, "SELECT " + name + " FROM keys WHERE instance = ?",
                new String[]{"a"});
        assertTrue(value.matches("[A-Za-z0-9_-]+"));
        return Base64.decode(value, Base64.URL_SAFE);
    }

    @Test
    public void generatesAndRemovesKeys() throws Exception {
        byte[] pubkey = column("pubkey");
        // 65 bytes is the uncompressed P-256 point. The auth secret is 16 bytes and the iv 12.
        assertEquals(65, pubkey.length);
        assertEquals(16, column("auth").length);
        assertEquals(12, column("iv").length);
        assertTrue(handler.hasWebPushKeys("a"));
        assertFalse(handler.hasWebPushKeys("b"));
        handler.generateWebPushKeys("a");
        // Generating again replaces the row rather than adding one, and produces a new public key.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "keys"));
        assertFalse(Arrays.equals(pubkey, column("pubkey")));
        handler.removeWebPushKeys("a");
        assertFalse(handler.hasWebPushKeys("a"));
        handler.generateWebPushKeys("a");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Deleting the keystore entry alone makes hasWebPushKeys report false; the database row is
        // left as it is.
        keyStore.deleteEntry("UnifiedPush");
        assertFalse(handler.hasWebPushKeys("a"));
    }

    /** An RFC 8291 aes128gcm record for instance a, with rs 4096, of the padded plaintext. */
    private byte[] encrypt(String padded) throws Exception {
        byte[] ua = column("pubkey");
        KeyPair sender = EllipticCurves.generateKeyPair(CurveType.NIST_P256);
        byte[] as = EllipticCurves.pointEncode(CurveType.NIST_P256, PointFormatType.UNCOMPRESSED,
                ((ECPublicKey) sender.getPublic()).getW());
        byte[] secret = EllipticCurves.computeSharedSecret((ECPrivateKey) sender.getPrivate(),
                EllipticCurves.getEcPublicKey(CurveType.NIST_P256, PointFormatType.UNCOMPRESSED, ua));
        // 144 is the 14-byte label including its NUL, plus the 65-byte receiver key and the
        // 65-byte sender key.
        byte[] info = ByteBuffer.allocate(144).put("WebPush: info\0".getBytes()).put(ua).put(as).array();
        // The input key material comes from the ECDH secret, salted with the stored auth secret.
        byte[] ikm = Hkdf.computeHkdf("HMACSHA256", secret, column("auth"), info, 32);
        byte[] salt = new byte[16];
        byte[] cek = Hkdf.computeHkdf("HMACSHA256", ikm, salt, "Content-Encoding: aes128gcm\0".getBytes(), 16);
        byte[] nonce = Hkdf.computeHkdf("HMACSHA256", ikm, salt, "Content-Encoding: nonce\0".getBytes(), 12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag adds 16 bytes to the encrypted body.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, nonce));
        byte[] body = cipher.doFinal(padded.getBytes());
        // 86 bytes of header: 16 salt, 4 record size, 1 key length and the 65-byte key. They sit
        // at offsets 0–15, 16–19, 20 and 21–85, followed by the ciphertext.
        return ByteBuffer.allocate(86 + body.length).put(salt).putInt(4096).put((byte) 65).put(as).put(body)
                .array();
    }

    @Test
    public void decryptsMessages() throws Exception {
        // The trailing \2 delimiter is stripped from the plaintext.
        assertEquals("hi", new String(handler.decryptWebPushPayload("a", encrypt("hi\2"))));
        String text = "x".repeat(1000);
        // The 50 zero bytes after the delimiter are stripped too.
        byte[] body = encrypt(text + "\2" + "\0".repeat(50));
        assertEquals(text, new String(handler.decryptWebPushPayload("a", body)));
        // Instance b has no keys, so nothing is decrypted.
        assertNull(handler.decryptWebPushPayload("b", body));
    }

    @Test
    public void rejectsMalformedMessages() throws Exception {
        byte[] good = encrypt("hello\2");
        // 102 bytes is exactly the 86-byte header plus a 16-byte tag with nothing encrypted, and
        // it is still too short. 4097 bytes is reported as too long.
        byte[][] bad = {new byte[102], new byte[4097], good.clone(), good.clone(), good.clone(), good.clone(),
                encrypt("hello\1\0")};
        // Bytes 16–19 go from 00 00 10 00 (4096) to 00 00 00 01, a record size of 1.
        bad[2][18] = 0;
        bad[2][19] = 1;
        // Byte 20, the key length, becomes 64.
        bad[3][20] = 64;
        // This flips the last key byte, and the next line flips the last tag byte. Both accept any
        // GeneralSecurityException, since their messages are null.
        bad[4][85] ^= 1;
        bad[5][good.length - 1] ^= 1;
        String[] messages = {"ciphertext too short", "ciphertext too long", "invalid record size: 1",
                "invalid ephemeral public key size: 64", null, null, "decryption failed"};
        for (int i = 0; i < bad.length; i++) {
            try {
                handler.decryptWebPushPayload("a", bad[i]);
                fail("case " + i);
            } catch (GeneralSecurityException e) {
                assertTrue("case " + i, messages[i] == null || messages[i].equals(e.getMessage()));
            }
        }
    }

    @Test
    public void enginesComeFromFirstGoodProvider() throws Exception {
        KeyFactory factory = (KeyFactory) CryptoEngines.KEY_FACTORY.strategy.getInstance("EC");
        // The EC KeyFactory must come from Conscrypt.
        assertEquals("Conscrypt", factory.getProvider().getName());
        assertTrue(CryptoEngines.KEY_AGREEMENT.strategy.getInstance("ECDH") instanceof KeyAgreement);
        assertTrue(CryptoEngines.CIPHER.strategy.getInstance("AES/GCM/NoPadding") instanceof Cipher);
        Provider conscrypt = Security.getProvider("Conscrypt");
        // Provider positions count from 1, so index plus one puts it back in the same place.
        int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
        Security.removeProvider("Conscrypt");
        try {
            CryptoEngines.CIPHER.strategy.getInstance("AES/GCM/NoPadding");
            fail();
        } catch (GeneralSecurityException e) {
            // With Conscrypt gone, no remaining provider is accepted for AES/GCM.
            assertEquals("No good Provider found.", e.getMessage());
        } finally {
            // Restoring in finally keeps Conscrypt available to later tests even if an assertion
            // fails.
            Security.insertProviderAt(conscrypt, position);
        }
    }
}
