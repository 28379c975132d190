package activation;

/**
 * Checks an activation request and reports the result to the callback.
 */
public interface VersionPredicate {

    boolean test(ActivationRequest request, ActivationCallback callback);
}
