/*
 * A bare spinner dialog with no title that the back key can't close, so it stays up until code
 * dismisses it.
 */
package com.drarimex.faveplugin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner shown while a module connects.
 */
public class DialogProgress extends Dialog {

    public DialogProgress(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }
}
