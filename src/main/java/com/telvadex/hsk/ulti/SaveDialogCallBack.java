package com.telvadex.hsk.ulti;

/**
 * SaveDialogFragment: onSave "Lưu và thoát", onFinish "Nộp bài", onCancel "Làm tiếp".
 */
public interface SaveDialogCallBack {
    void onSave();
    void onFinish();
    void onCancel();
}
