/*
 * Callback interface with the library's three scroll events, using the app's ScrollState type.
 */
package com.wellaren.view.observablescrollview;

/** The library's scroll callbacks under the app's names. */
public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
