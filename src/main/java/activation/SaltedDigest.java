/*
 * Computes a SHA-256 hash over salt and value pairs fed in turn, returned as hex.
 */
package activation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * SHA-256 over salted values.
 */
public class SaltedDigest {

    /**
     * One digest gathers every update until hexDigest is called.
     */
    private final MessageDigest digest;

    public SaltedDigest() {
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void update(String salt, String value) {
        digest.update(salt.getBytes(StandardCharsets.UTF_8));
        digest.update(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * digest() resets the MessageDigest, so later updates start a new hash; 32 bytes give 64
     * lowercase hex characters.
     */
    public String hexDigest() {
        return HexFormat.of().formatHex(digest.digest());
    }
}
