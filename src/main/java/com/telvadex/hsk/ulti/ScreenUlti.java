package com.telvadex.hsk.ulti;

import android.content.Context;
import android.util.TypedValue;

/**
 * Kích thước màn hình và đổi dp sang px.
 */
public class ScreenUlti {

    public static float getPx(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
