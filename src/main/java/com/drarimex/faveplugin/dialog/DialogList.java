/*
 * A non-cancelable dialog for picking one row. The caller supplies the rows through setAdapter. A
 * row click reaches the single DialogButtonCallback as (2, position), and the cancel button
 * reaches it as (1, -1). Neither path dismisses the dialog, so the callback decides when it
 * closes.
 */
package com.drarimex.faveplugin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarimex.faveplugin.R;

/**
 * A list of rows to pick from, with a progress indicator and a cancel button.
 */
public class DialogList extends Dialog {

    /**
     * Null until setButtonListener is called, so clicks made before then are ignored.
     */
    DialogButtonCallback mCallback;
    ListView mList;

    public DialogList(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_list);
        // The back key does not close the list, and the cancel button only reports to the
        // callback.
        setCancelable(false);
        mList = findViewById(R.id.list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mCallback != null) mCallback.onButtonClicked(2, position);
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallback != null) mCallback.onButtonClicked(1, -1);
            }
        });
    }

    /**
     * The constructor turns off the window title, so the title goes into the layout's own title
     * view.
     */
    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    public void setAdapter(BaseAdapter adapter) {
        mList.setAdapter(adapter);
    }

    public void setButtonListener(DialogButtonCallback callback) {
        mCallback = callback;
    }

    public void setProgressVisible(boolean visible) {
        findViewById(R.id.progress).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
