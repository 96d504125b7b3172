package com.telvadex.hsk.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Một file database có sẵn trong assets. createDataBase chép file sang thư mục databases của
 * ứng dụng nếu ở đó chưa có; file đã có (ví dụ ThemeActivity vừa giải nén) được giữ nguyên.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    private final Context mContext;
    private final String mName;
    private final String mPath;
    private SQLiteDatabase mDataBase;

    public DataBaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        mContext = context;
        mName = name;
        // Cùng thư mục mà ThemeActivity và DownloadFileFromURL dùng.
        mPath = context.getApplicationInfo().dataDir + "/databases/";
    }

    public void createDataBase() throws IOException {
        File file = new File(mPath + mName);
        if (file.exists()) {
            return;
        }
        file.getParentFile().mkdirs();

        InputStream input = mContext.getAssets().open(mName);
        OutputStream output = new FileOutputStream(file);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = input.read(buffer)) > 0) {
            output.write(buffer, 0, length);
        }
        output.flush();
        output.close();
        input.close();
    }

    public void openDataBase() throws SQLException {
        mDataBase = SQLiteDatabase.openDatabase(mPath + mName, null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public synchronized void close() {
        if (mDataBase != null) {
            mDataBase.close();
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
