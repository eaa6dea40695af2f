/*
 * Both public methods call getFileUri with a fixed target package. getFileUri builds the URI and,
 * on the FileProvider path, grants that package read access to it.
 */
package com.privirix.qcsdk.share.misc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 把本地文件路径转成可交给其他应用读取的 uri：Android 7.0 及以上用本应用的 FileProvider
 * （authority 为 包名 + ".privirix.fileprovider"）并授予目标应用读权限，以下直接用 file:// uri。
 */
public class FileUriUtil {

    private static final String KUAISHOU_PACKAGE_NAME = "com.smile.gifmaker";
    private static final String WEIBO_PACKAGE_NAME = "com.sina.weibo";

    public static Uri getKuaiShouFileUri(Context context, String path) {
        return getFileUri(context, path, KUAISHOU_PACKAGE_NAME);
    }

    public static Uri getWeiboFileUri(Context context, String path) {
        return getFileUri(context, path, WEIBO_PACKAGE_NAME);
    }

    private static Uri getFileUri(Context context, String path, String targetPackage) {
        File file = new File(path);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".privirix.fileprovider", file);
            context.grantUriPermission(targetPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return uri;
        }
        return Uri.fromFile(file);
    }
}
