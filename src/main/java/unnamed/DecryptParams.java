/*
 * Plain mutable holder with public byte-array fields, both null until set.
 */
package unnamed;

/** The recipient's side of one web-push decryption: its encoded public key and its auth secret. */
public final class DecryptParams {
    public byte[] publicKey;
    public byte[] authSecret;
}
