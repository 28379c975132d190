package com.ixtavik.humsuppressor.icons;

/**
 * Marks the package that holds the program's icon resources.
 */
public class Icons {
}
