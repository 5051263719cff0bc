/*
 * Wraps a menu resource in a bottom sheet: the constructor builds a MenuSheet from the resource
 * and makes it the dialog's whole content, and item taps are handed to whatever listener the
 * caller sets on that sheet.
 */
package com.wellaren.activity;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.menu.sheet.MenuSheet;

/**
 * A bottom sheet that shows the items of a menu resource.
 */
public class MenuBottomSheetDialog extends BottomSheetDialog {
    /**
     * Public so that callers, such as tests, can reach the sheet's views after the dialog is
     * shown.
     */
    public final MenuSheet menuSheet;

    public MenuBottomSheetDialog(Context context, int menuResId) {
        super(context);
        menuSheet = new MenuSheet(context, menuResId);
        setContentView(menuSheet);
    }

    /**
     * Only forwards to the sheet, so a listener set here replaces any listener set on menuSheet
     * directly.
     */
    public void setOnMenuItemClickListener(MenuSheet.OnMenuItemClickListener listener) {
        menuSheet.setOnMenuItemClickListener(listener);
    }
}
