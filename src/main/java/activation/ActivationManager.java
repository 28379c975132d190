/*
 * Holds the application's single activation state, FREE or ACTIVE, and tells one optional listener
 * each time the state is set. refreshState reads a stored encrypted activation record, using a
 * digest of the hardware identifier and edition key as its signature. It sets ACTIVE only when
 * that record is activated and names this machine's instance ID. test sends a request to a server
 * on a background thread, waits up to one minute, and on an activated reply stores the reply
 * encrypted and sets ACTIVE. Storage names, request paths and parameter names come hex-encoded
 * from an "info" resource bundle.
 */
package activation;

import com.ixtavik.humsuppressor.icons.Icons;
import com.ixtavik.humsuppressor.system.activation.model.ActivationResponseModel;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

/**
 * Manager of application activation.
 */
public final class ActivationManager implements VersionPredicate {

    /**
     * Lock object guarding the first creation of the shared instance in getInstance.
     */
    private static final Object lock = new Object();

    private static ActivationManager instance = null;


    /**
     * Location of the stored activation; when null it is derived from the bundle.
     */
    private String serverUrl = null;

    /**
     * Dialog
     */
    private ActivationDialog dialog;

    /**
     * Current state of activation. By default it is in the Free mode.
     */
    private LicenseStatus state = LicenseStatus.FREE;

    /**
     * Listener which defines whence state has changed.
     */
    private StateListener listener = null;

    /**
     * The bundle sits beside the Icons class: its package name with dots turned into slashes plus
     * "/info", so a package a.b gives the base name a/b/info.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle(
            Icons.class.getPackage().getName().replace(".", "/") + "/info");

    private ActivationManager() {
    }

    /**
     * The instance is checked once without the lock, then again inside it, so two threads racing
     * on the first call still create only one manager.
     */
    public static ActivationManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ActivationManager();
                }
            }
        }
        return instance;
    }

    public void setDialog(ActivationDialog dialog) {
        this.dialog = dialog;
    }

    public ActivationDialog getDialog() {
        return dialog;
    }

    /**
     * Re-reads the stored activation first and opens the dialog only when the result is FREE;
     * setDialog must have been called before this.
     */
    public void showDialog() {
        if (refreshState(true, "e4643tgqweq") == LicenseStatus.FREE) {
            dialog.setVisible(true);
        }
    }


    public LicenseStatus getState() {
        return state;
    }

    /**
     * State changes made through here pass the shared manager to the listener, when one is set,
     * after the new state is stored.
     */
    private void setState(LicenseStatus newState) {
        this.state = newState;
        if (listener != null) {
            listener.onStateChanged(getInstance());
        }
    }

    /**
     * Starts from FREE so that any read failure or mismatch leaves free mode; a non-null serverUrl
     * replaces the storage name built from two bundle values.
     */
    private LicenseStatus refreshState(boolean force, String key) {
        state = LicenseStatus.FREE;
        String url = serverUrl != null ?
                serverUrl : LicenseEdition.fromParts(fromHex(bundle.getString("na")), fromHex(bundle.getString("kfe")));
        try {
            ActivationResponseModel model = EncryptedStorage.readEncrypted(
                    url, ActivationResponseModel.class, buildSignature());
            // A stored record counts only if its instance ID equals this machine's, so a record
            // made on another machine leaves the state FREE.
            if (model != null && model.isActivated() && model.getInstance().equals(buildInstanceId())) {
                state = LicenseStatus.ACTIVE;
            }
        } catch (IOException ex) {
            state = LicenseStatus.FREE;
        }

        // The already-assigned state is passed through setState so the listener hears the result.
        setState(state);
        return state;
    }

    /**
     * Signature of activation for validation
     *
     * @return signature of activation for verification.
     */
    private String buildSignature() {
        // Two salts from the bundle are mixed with the hardware identifier and the edition key, so
        // the digest changes when the machine or edition does; it serves both as the storage
        // signature and as the instance ID suffix.
        SaltedDigest digest = new SaltedDigest();
        digest.update(fromHex(bundle.getString("ckD")), HardwareIdReader.detectHardwareId().getIdentifier());
        digest.update(fromHex(bundle.getString("ckC")), LicenseEdition.key());
        return digest.hexDigest();
    }

    /**
     * Transforms hex string to ANSI string.
     *
     * @param hex hex string to decode.
     * @return decoded string.
     */
    private String fromHex(String hex) {
        // Reads two hex digits at a time and appends that code as one char, so "4142" becomes
        // "AB"; an odd-length input makes substring throw on the last pair.
        StringBuilder builder = new StringBuilder(0);
        for (int i = 0; i < hex.length(); i += 2) {
            builder.append((char) Integer.parseInt(
                    hex.substring(i, i + 2), 16));
        }
        return builder.toString();
    }

    /**
     * Builds an instance ID for this app from the hardware ID.
     *
     * @return readable instance ID.
     */
    private String buildInstanceId() {
        MachineId machineId = HardwareIdReader.detectHardwareId();

        StringBuilder builder = new StringBuilder(0);

        // The result has the form EDITION, then an optional "-" and source prefix, then "-" and
        // the first ten signature characters; edition X on a registry-sourced id gives "X-R-"
        // followed by those ten characters.
        builder.append(LicenseEdition.current().name());
        // Sources with an empty prefix add no segment, so only REG ids get the extra "-R".
        if (!machineId.getSource().getPrefix().isEmpty()) {
            builder.append("-");
            builder.append(machineId.getSource().getPrefix());
        }
        builder.append("-");
        builder.append(buildSignature().substring(0, 10));

        return builder.toString();
    }


    /**
     * Resets the state to FREE first, so any failure or negative reply leaves free mode; the
     * callback, when given, gets the same boolean that is returned.
     */
    @Override
    public boolean test(ActivationRequest request, ActivationCallback callback) {
        /**
         * Defines what info we have to fetch: installation or deactivation.
         */
        final String part = request.getParts().getPart(1);

        Client client = ClientBuilder.newBuilder().build();
        this.setState(LicenseStatus.FREE);

        // Without a second request part the server is never contacted and the result is false.
        if (part == null) {
            if (callback != null) {
                callback.onResult(false);
            }
            return false;
        }

        final Callable<ActivationResponseModel> task = new Callable<ActivationResponseModel>() {
            @Override
            public ActivationResponseModel call() throws Exception {
                String path = "";
                // "I" or "D", in either case, picks a path from the bundle; any other value leaves
                // the path empty.
                switch (part.toUpperCase()) {
                    case "I":
                        path = fromHex(bundle.getString("iL"));
                        break;
                    case "D":
                        path = fromHex(bundle.getString("dL"));
                        break;
                }
                // Parameter names and the first two values are hex-encoded bundle strings;
                // instance ID, version, the whole parts string and key complete the query, and the
                // JSON reply maps to ActivationResponseModel.
                return client.target(path)
                        .queryParam(fromHex(bundle.getString("aAK")), fromHex(bundle.getString("aAV")))
                        .queryParam(fromHex(bundle.getString("aBK")), fromHex(bundle.getString("aBV")))
                        .queryParam(fromHex(bundle.getString("aCK")), buildInstanceId())
                        .queryParam(fromHex(bundle.getString("aDK")), request.getVersion())
                        .queryParam(fromHex(bundle.getString("aEK")), request.getParts().toString())
                        .queryParam(fromHex(bundle.getString("aFK")), request.getKey())
                        .request("application/json").get(ActivationResponseModel.class);
            }
        };

        // The request runs on its own thread so the wait below can be bounded.
        Future<ActivationResponseModel> future = Executors.newSingleThreadExecutor().submit(task);

        ActivationResponseModel activationResponseModel;
        try {
            // Waits at most one minute; interruption, a failed request or a timeout all give a
            // false result.
            activationResponseModel = future.get(1, TimeUnit.MINUTES);
        } catch (InterruptedException | ExecutionException | TimeoutException ie) {
            this.setState(LicenseStatus.FREE);
            if (callback != null) {
                callback.onResult(false);
            }
            return false;
        }

        // Only an activated reply is written, with the same signature refreshState reads with.
        if (activationResponseModel != null && activationResponseModel.isActivated()) {
            String url = LicenseEdition.fromParts(fromHex(bundle.getString("na")), fromHex(bundle.getString("kfe")));
            try {
                EncryptedStorage.writeEncrypted(url, activationResponseModel, buildSignature());
            } catch (IOException ex) {
                // A failed write is only logged; the state still becomes ACTIVE.
                Logger.getLogger(ActivationManager.class.getName()).log(Level.SEVERE, null, ex);
            }
            this.setState(LicenseStatus.ACTIVE);
        }
        if (callback != null) {
            callback.onResult(activationResponseModel != null && activationResponseModel.isActivated());
        }
        return activationResponseModel != null && activationResponseModel.isActivated();
    }
}
