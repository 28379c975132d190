package activation;

import java.io.File;

/**
 * Edition of the program. Its name starts the instance ID and its key is salted into the
 * activation signature.
 */
public enum LicenseEdition {
    STANDARD("HS-STD-1");

    private final String key;

    private LicenseEdition(String key) {
        this.key = key;
    }

    public static LicenseEdition current() {
        return STANDARD;
    }

    public static String key() {
        return current().key;
    }

    /**
     * @return path of the stored activation: folder, then file name, under the user's home.
     */
    public static String fromParts(String folder, String file) {
        return new File(new File(System.getProperty("user.home"), folder), file).getPath();
    }
}
