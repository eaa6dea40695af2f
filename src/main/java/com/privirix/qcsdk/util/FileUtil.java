/*
 * Resolves SDK directory paths under external or internal app storage, and reads or writes whole
 * files as UTF-8 text. Each read or write closes its stream in a finally block, even when the read
 * or write throws.
 */
package com.privirix.qcsdk.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写。
 */
public class FileUtil {

    /**
     * A directory on the app's external storage (the "SD card"), or in internal storage when
     * there is none. The caller creates it.
     */
    public static String getStorageDir(Context ctx, String dirName) {
        // getExternalFilesDir returns null when shared storage is not mounted, so internal storage
        // is used instead; the subdirectory itself is not made here.
        File base = ctx.getExternalFilesDir(null);
        if (base == null) {
            base = ctx.getFilesDir();
        }
        return new File(base, dirName).getAbsolutePath();
    }

    /**
     * An app-private directory, created if needed.
     */
    public static String getDirPath(Context ctx, String dirName) {
        File dir = new File(ctx.getFilesDir(), dirName);
        if (!dir.exists()) {
            // mkdirs also creates any missing parent directories.
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static void writeFile(String path, String content) throws IOException {
        // Replaces any existing content, since append is false.
        writeFile(new File(path), content, false);
    }

    public static void writeFile(File file, String content, boolean append) throws IOException {
        OutputStream out = new FileOutputStream(file, append);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads 8192 bytes at a time until read returns -1 at end of file; an empty file gives
            // "".
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
