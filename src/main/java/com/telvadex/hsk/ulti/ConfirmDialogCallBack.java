package com.telvadex.hsk.ulti;

/**
 * ConfirmDialogFragment2: onAccept cho nút thứ nhất, onCancel cho nút thứ hai.
 */
public interface ConfirmDialogCallBack {
    void onAccept();
    void onCancel();
}
