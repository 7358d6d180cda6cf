package com.drarimex.faveplugin.dialog;

/**
 * A button of a dialog was pressed. DialogList calls it with button 2 and the row index when a row
 * is picked, and with button 1 and index -1 for cancel.
 */
public interface DialogButtonCallback {
    void onButtonClicked(int button, int index);
}
