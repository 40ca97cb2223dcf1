/*
 * Puts Materialize's keyboard padding under the helpers package, taking the same activity and
 * content view and adding no behavior of its own.
 */
package com.velbetix.helpers;

import android.app.Activity;
import android.view.View;

/**
 * From construction on, pads the bottom of contentView by the height the on-screen keyboard covers,
 * and takes the padding away when the keyboard goes (Materialize's KeyboardUtil does the work).
 */
public class KeyboardUtil extends com.mikepenz.materialize.util.KeyboardUtil {
    public KeyboardUtil(Activity act, View contentView) {
        super(act, contentView);
    }
}
