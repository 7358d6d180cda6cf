/*
 * A dialog with a title, a message and an OK button that dismisses it; the cancelable argument
 * decides whether the back key can close it too.
 */
package com.drarimex.faveplugin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.drarimex.faveplugin.R;

/**
 * A title, a message and a button that closes it.
 */
public class DialogMessage extends Dialog {

    public DialogMessage(Context context, boolean cancelable) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        setCancelable(cancelable);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Writes into the layout's title view, because the constructor removes the window title
     * feature.
     */
    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    public void setMessage(String message) {
        ((TextView) findViewById(R.id.message)).setText(message);
    }
}
