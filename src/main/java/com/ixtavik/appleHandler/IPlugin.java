package com.ixtavik.appleHandler;

/**
 * A platform plug-in that routes the application menu's About to the callback.
 */
public interface IPlugin {

    void addHandler(IHandlerCallback callback);
}
