package com.telvadex.hsk.ulti;

import java.util.Locale;

/**
 * Đổi thời gian (ms) thành chuỗi "mm:ss", hoặc "hh:mm:ss" khi từ 60 phút trở lên.
 */
public class TimeUlti {

    public static String convertTime(int milliseconds) {
        int totalSeconds = milliseconds / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
