package com.telvadex.hsk.activity;

public interface ThemeCallBack {
    void onDownloadDatebaseSuccess();
    void onDownloadDataBaseComplete();//tải dữ liệu hoàn tất
    void onDownloadDataBaseNotComplete();//tải dữ liệu không hoàn tất
    void onDeleteDatabase();//xóa database
    void onClose();// Đóng trang
    boolean isConnectInternet();// kiểm tra kết nối mạng
}
