package activation;

/**
 * Describes what to do when clicking on the button
 */
public enum ButtonAction {

    /**
     * When clicking on button user agreed for free mode
     */
    CLICKED_FREE,

    /**
     * When clicking on button user want to activate
     */
    CLICKED_ACTIVATE,

    /**
     * When clicking on button he wants do deactivate on this machine
     */
    CLICKED_DEACTIVATE
}
