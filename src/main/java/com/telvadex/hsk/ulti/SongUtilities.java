package com.telvadex.hsk.ulti;

import android.os.Environment;

import java.io.File;

/**
 * Tiện ích cho file audio / hình ảnh đã tải về thư mục HSKPractice và cho thanh tiến trình nghe.
 */
public class SongUtilities {

    /**
     * true khi file name đã có trong thư mục HSKPractice của bộ nhớ ngoài.
     */
    public static boolean checkAudio(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        File file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "HSKPractice" + File.separator + name);
        return file.exists();
    }

    /**
     * Phần trăm (0 - 100) đã phát.
     */
    public double getProgressPercentage(long currentDuration, long totalDuration) {
        return ((double) currentDuration / totalDuration) * 100;
    }

    /**
     * Đổi vị trí thanh tiến trình (0 - 100) sang thời gian (ms).
     */
    public int progressToTimer(int progress, int totalDuration) {
        return (int) ((long) progress * totalDuration / 100);
    }
}
