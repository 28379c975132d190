/*
 * Receives the outcome of an activation check: true means success.
 */
package activation;

public interface ActivationCallback {

    void onResult(boolean success);
}
