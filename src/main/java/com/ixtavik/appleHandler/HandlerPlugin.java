package com.ixtavik.appleHandler;

import java.awt.Desktop;

/**
 * Hands the callback to the desktop's About handler where the desktop supports one (macOS).
 */
public class HandlerPlugin implements IPlugin {

    @Override
    public void addHandler(IHandlerCallback callback) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_ABOUT)) {
            Desktop.getDesktop().setAboutHandler(evt -> callback.aboutHandlerCall());
        }
    }
}
