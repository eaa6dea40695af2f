/*
 * Static file helpers with no shared state. Saving happens in two steps: getImageSavePath only
 * builds a path and creates nothing, then saveImageToGallery creates any missing parent
 * directories, writes the JPEG and asks the media scanner to index it.
 */
package com.privirix.qcsdk.share.misc;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 分享模块的文件工具
 */
public class FilesUtil {

    public static final int SIZETYPE_B = 1;
    public static final int SIZETYPE_KB = 2;
    public static final int SIZETYPE_MB = 3;
    public static final int SIZETYPE_GB = 4;

    /**
     * 文件或文件夹（递归）的大小
     * @param sizeType 1 B，2 KB，3 MB，4 GB
     */
    public static double getFileOrFilesSize(String path, int sizeType) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        File file = new File(path);
        // A directory is summed recursively, and a path that does not exist gives 0 because
        // File.length returns 0 for missing files.
        long size = file.isDirectory() ? getFolderSize(file) : file.length();
        // Unrecognised sizeType values return bytes; for example, 1,572,864 bytes with SIZETYPE_MB
        // gives 1.5.
        switch (sizeType) {
            case SIZETYPE_KB:
                return size / 1024.0;
            case SIZETYPE_MB:
                return size / 1048576.0;
            case SIZETYPE_GB:
                return size / 1073741824.0;
            default:
                return size;
        }
    }

    private static long getFolderSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        // listFiles returns null for unreadable directories, so such directories add 0 instead of
        // throwing.
        if (files != null) {
            for (File f : files) {
                size += f.isDirectory() ? getFolderSize(f) : f.length();
            }
        }
        return size;
    }

    /**
     * uri 对应的本地文件路径：file:// 直接取路径，content:// 从媒体库读取 DATA 列。取不到时返回 null
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Only the DATA column is requested; a provider that lacks this column or returns no
            // rows leads to null.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index != -1) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 合成后的分享图片保存路径：外部存储的 Pictures/QCShare/qcshare_时间戳.jpg（在 FileProvider 的 external-path 下）。
     * 路径不能含截屏关键字（screenshot 等），否则保存后会再次被截屏监听识别为截屏。
     */
    public static String getImageSavePath(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + File.separator + "QCShare");
        // The millisecond timestamp gives a new name on each call, so saves made in different
        // milliseconds do not overwrite each other.
        return new File(dir, "qcshare_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }

    /**
     * 把图片写入文件并通知媒体库扫描，使其在相册可见
     */
    public static boolean saveImageToGallery(Context context, Bitmap bitmap, File file) {
        // A recycled bitmap cannot be compressed, so it is rejected up front along with null.
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            // The result of mkdirs is not checked; if it fails, the FileOutputStream constructor
            // throws and the method returns false.
            dir.mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                return false;
            }
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
        // The scan starts only after the stream is closed, so the scanner sees the complete file;
        // the scan runs in the background and the method does not wait for it.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        return true;
    }
}
