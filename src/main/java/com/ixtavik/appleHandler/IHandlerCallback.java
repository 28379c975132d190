/*
 * Called by a platform plug-in when the application menu's About is chosen.
 */
package com.ixtavik.appleHandler;

public interface IHandlerCallback {

    void aboutHandlerCall();
}
