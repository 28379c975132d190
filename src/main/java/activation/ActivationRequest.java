package activation;

/**
 * What the dialog hands to the licence check: product code, licence key and mail address.
 */
public class ActivationRequest {

    private final String productCode;

    private final LicenseKey key;

    private final String mail;

    public ActivationRequest(String productCode, LicenseKey key, String mail) {
        this.productCode = productCode;
        this.key = key;
        this.mail = mail;
    }

    public String getVersion() {
        return productCode;
    }

    public LicenseKey getParts() {
        return key;
    }

    public String getKey() {
        return mail;
    }
}
