package com.telvadex.hsk.ulti;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView dùng cho câu hỏi, đáp án và đoạn văn; tạo bằng code hoặc khai báo trong XML.
 */
public class MyWebview extends WebView {

    public MyWebview(Context context) {
        super(context);
    }

    public MyWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
