/*
 * Subclasses FloatingActionsMenu without adding behaviour; both constructors pass straight
 * through, so the menu can be built in code or inflated from a layout.
 */
package com.jalvovan.fonebalance.views;

import android.content.Context;
import android.util.AttributeSet;

import toan.android.floatingactionmenu.FloatingActionsMenu;

/**
 * The filter and share menu of the list screens: a FloatingActionsMenu whose
 * FloatingActionButtons are its children in the layout; collapse() folds it after a choice.
 */
public class FloatingMenuCustom extends FloatingActionsMenu {

    public FloatingMenuCustom(Context context) {
        super(context);
    }

    public FloatingMenuCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
