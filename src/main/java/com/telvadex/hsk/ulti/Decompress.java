/*
 * Extracts every entry of a zip file under an output directory, creating folders as needed and
 * overwriting files of the same name.
 */
package com.telvadex.hsk.ulti;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Giải nén toàn bộ file zip vào thư mục outDir (giữ nguyên cấu trúc thư mục bên trong).
 */
public class Decompress {
    private static final String TAG = "Decompress";

    public static void unzip(String zipFile, String outDir) {
        try {
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zin.getNextEntry()) != null) {
                File file = new File(outDir, entry.getName());
                // Mục nằm ngoài outDir thì dừng giải nén.
                if (!file.getCanonicalPath().startsWith(new File(outDir).getCanonicalPath() + File.separator)) {
                    throw new IOException("Entry outside " + outDir + ": " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(file);
                    int count;
                    while ((count = zin.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                    fout.close();
                }
                zin.closeEntry();
            }
            zin.close();
        } catch (Exception e) {
            Log.e(TAG, "unzip", e);
        }
    }
}
