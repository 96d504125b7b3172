package com.telvadex.hsk.ulti;

/**
 * Kết quả của một lần tải dữ liệu (DownloadMultipleFiles).
 */
public interface ServerCallback {
    void onSuccess();
    void onFail();
}
