/*
 * Scroll direction states whose names must match the library's constants.
 */
package com.wellaren.view.observablescrollview;

/** The library's scroll state under the app's name. */
public enum ScrollState {
    /**
     * Order does not matter; only the names are used in conversion.
     */
    STOP, UP, DOWN
}
