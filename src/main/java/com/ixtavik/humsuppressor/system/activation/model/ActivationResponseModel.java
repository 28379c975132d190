/*
 * Holds the server's answer as two bean properties: whether activation succeeded and the instance
 * ID. The no-argument constructor and setters let it be filled field by field when read back.
 */
package com.ixtavik.humsuppressor.system.activation.model;

import java.io.Serializable;

/**
 * The licence server's answer to an activation request; stored encrypted once activated.
 */
public class ActivationResponseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean activated;

    /**
     * Instance ID; the tests build it as edition name, dash, then ten characters.
     */
    private String instance;

    public ActivationResponseModel() {
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }
}
