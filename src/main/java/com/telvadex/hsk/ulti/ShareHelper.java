package com.telvadex.hsk.ulti;

import android.content.Context;
import android.content.Intent;

/**
 * Chia sẻ một đoạn chữ qua ACTION_SEND: đường dẫn url, tiếp theo là msg và host.
 */
public class ShareHelper {
    private Context context;
    private String url;
    private String msg;
    private String host;

    public ShareHelper(Context context, String url, String msg, String host) {
        this.context = context;
        this.url = url;
        this.msg = msg;
        this.host = host;
    }

    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url + msg + host);
        context.startActivity(Intent.createChooser(intent, "Chia sẻ qua"));
    }
}
