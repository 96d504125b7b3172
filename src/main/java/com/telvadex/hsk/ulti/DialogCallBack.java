/*
 * Receives a dialog's outcome: onOk after its button, onDismiss otherwise.
 */
package com.telvadex.hsk.ulti;

public interface DialogCallBack {
    void onOk();
    void onDismiss();
}
