/*
 * Unit checks for the parts behind activation: splitting licence keys into pieces, the salted
 * SHA-256 signature, and encrypted storage of the server's answer. Each test builds its own
 * objects, and the helper digest() makes a new SaltedDigest for every call.
 */
package activation;

import com.ixtavik.humsuppressor.system.activation.model.ActivationResponseModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ActivationRulesTest {

    @Test
    void keyPartsOfShortKeysAreMissing() {
        // "".split("-") yields one empty piece and "HS" yields one piece, so index 1 is missing
        // for both; "HS-I" has two pieces.
        assertNull(new LicenseKey("").getPart(1));
        assertNull(new LicenseKey("HS").getPart(1));
        assertEquals("I", new LicenseKey("HS-I").getPart(1));
    }

    @Test
    void signatureChangesWithEachInput() {
        String base = digest("salt-a", "value-a", "salt-b", "value-b");
        // SHA-256 gives 32 bytes, which is 64 lowercase hex characters; the same inputs repeat the
        // digest, and changing any salt or value changes it.
        assertTrue(base.matches("[0-9a-f]{64}"));
        assertEquals(base, digest("salt-a", "value-a", "salt-b", "value-b"));
        assertNotEquals(base, digest("salt-x", "value-a", "salt-b", "value-b"));
        assertNotEquals(base, digest("salt-a", "value-x", "salt-b", "value-b"));
        assertNotEquals(base, digest("salt-a", "value-a", "salt-b", "value-x"));
    }

    @Test
    void storedModelReadsBackOnlyWithItsKey() throws IOException {
        // The folder "new" doesn't exist yet in the fresh temp folder, so the write has to create
        // it.
        File file = new File(Files.createTempDirectory("storage").toFile(), "new/activation.dat");
        ActivationResponseModel model = new ActivationResponseModel();
        model.setActivated(true);
        model.setInstance("STANDARD-0123456789");
        EncryptedStorage.writeEncrypted(file.getPath(), model, "key-one");

        ActivationResponseModel read = EncryptedStorage.readEncrypted(file.getPath(), ActivationResponseModel.class, "key-one");
        assertTrue(read.isActivated());
        assertEquals("STANDARD-0123456789", read.getInstance());
        // A different key can't read the file and throws IOException; a missing file reads back as
        // null.
        assertThrows(IOException.class,
                () -> EncryptedStorage.readEncrypted(file.getPath(), ActivationResponseModel.class, "key-two"));
        assertNull(EncryptedStorage.readEncrypted(file.getPath() + ".none", ActivationResponseModel.class, "key-one"));
    }

    private static String digest(String saltA, String valueA, String saltB, String valueB) {
        // A new digest for each call keeps every result independent of the ones before it.
        SaltedDigest digest = new SaltedDigest();
        digest.update(saltA, valueA);
        digest.update(saltB, valueB);
        return digest.hexDigest();
    }
}
