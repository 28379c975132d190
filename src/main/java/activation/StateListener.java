/*
 * Told about the manager whenever its activation state changes.
 */
package activation;

public interface StateListener {

    void onStateChanged(ActivationManager manager);
}
