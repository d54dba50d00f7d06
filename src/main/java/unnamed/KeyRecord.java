/*
 * Immutable row value built by PushServices.findKeys; its fields follow the columns auth, pubkey,
 * privkey and iv, in that order.
 */
package unnamed;

/** One row of the keys table; every value is base64url without padding. */
public final class KeyRecord {
    public final String auth;
    public final String publicKey;
    public final String privateKey;
    public final String iv;

    public KeyRecord(String auth, String publicKey, String privateKey, String iv) {
        this.auth = auth;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.iv = iv;
    }
}
