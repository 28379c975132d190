package activation;

/**
 * Licence key text, read as pieces separated by "-".
 */
public class LicenseKey {

    private final String key;

    public LicenseKey(String key) {
        this.key = key;
    }

    /**
     * @return the i-th piece of the key, or null when the key has no such piece.
     */
    public String getPart(int i) {
        String[] parts = key.split("-");
        return i < parts.length ? parts[i] : null;
    }

    @Override
    public String toString() {
        return key;
    }
}
