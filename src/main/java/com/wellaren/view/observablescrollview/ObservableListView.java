/*
 * Subclass of the library's list view whose setScrollViewCallbacks takes the app's callback
 * interface. It wraps that interface in the library's own one and forwards each event, converting
 * the library's scroll state to the app's enum of the same name.
 */
package com.wellaren.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The library's ObservableListView, reporting to the app's callbacks.
 */
public class ObservableListView extends com.github.ksoichiro.android.observablescrollview.ObservableListView {
    public ObservableListView(Context context) {
        super(context);
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call installs a new wrapper, which replaces the one set before.
     */
    public void setScrollViewCallbacks(final ObservableScrollViewCallbacks callbacks) {
        super.setScrollViewCallbacks(new com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
                callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            }

            @Override
            public void onDownMotionEvent() {
                callbacks.onDownMotionEvent();
            }

            @Override
            public void onUpOrCancelMotionEvent(com.github.ksoichiro.android.observablescrollview.ScrollState scrollState) {
                // Converted by constant name, so the app's enum must have every name the library
                // can send; null passes through as null.
                callbacks.onUpOrCancelMotionEvent(scrollState == null ? null : ScrollState.valueOf(scrollState.name()));
            }
        });
    }
}
