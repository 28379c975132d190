package activation;

/**
 * State of the application's activation.
 */
public enum LicenseStatus {
    FREE,
    ACTIVE
}
