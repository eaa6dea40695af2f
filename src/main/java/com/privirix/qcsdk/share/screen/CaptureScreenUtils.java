/*
 * Detects new screenshots by watching the media store. init builds four UriObserver instances on a
 * shared background HandlerThread together with the locks; register attaches them to the external
 * and internal image and video collections; unregister detaches them and drops the stored context.
 * change handles a single notification. It reads the newest row of the changed collection and
 * lowercases its file path. When that path contains a screenshot keyword and the row is newer than
 * the last accepted one, it posts to the main thread to open QCShareImageScreenActivity for
 * images. The class is a singleton from instance(), and init must run before register and change,
 * because it creates the observers and the lock.
 */
package com.privirix.qcsdk.share.screen;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.qcsdk.share.dialog.QCAlertDialog;
import com.privirix.qcsdk.share.misc.FilesUtil;
import com.privirix.qcsdk.share.screen.ui.QCShareImageScreenActivity;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 截屏分享工具类
 * 原理是 通过监听media库变化，检查最新文件路径是否包括 screenshot等关键字
 */

public class CaptureScreenUtils {

    /**
     * Minimum gap in milliseconds between two isFastClick calls for the second one to count as
     * distinct.
     */
    private static final int MIN_DELAY_TIME = 500;//两次点击间隔不能少于500ms

    /**
     * Time of the latest isFastClick call, updated on every call whether or not that call counted
     * as fast.
     */
    private static long lastClickTime;

    /**
     * Created in init and registered in register; they are static, so every use of the singleton
     * shares them.
     */
    private static UriObserver mExternalVideoObserver, mExternalImageObserver,mInternalImageObserver,mInternalVideoObserver;
    private QCAlertDialog mAlertDialog;
    private static ContentResolver contentResolver = null;
    /**
     * screenVideoStart records the lowercased URI path of the first video notification.
     * screenVideoEnd records the path that is already handled, and later notifications with that
     * path return early.
     */
    public String screenVideoStart = null;
    public String screenVideoEnd  = null;
    /**
     * DATE_ADDED of the last row that matched a keyword. It starts at 0, and a row must be
     * strictly newer to match, so repeated notifications for the same row act only once.
     */
    private static long screenTime ;
    /**
     * Posts UI work to the main looper because change may run on the observer thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by register and cleared by unregister; FilesUtil.getPath uses it to resolve a URI to a
     * file path.
     */
    private static Context context = null;

    /**
     * Matched as substrings of the lowercased DATA path. The loop stops at the first hit, so the
     * order only affects which keyword matched, not whether a screen is opened.
     */
    private static final String[] KEYWORDS = {"screenshot", "screenshots", "screen_shot",
            "screen-shot", "screen shot", "screencapture", "screen_capture",
            "screen-capture", "screen capture", "screencap", "screen_cap", "screen-cap", "screen cap", "screenrecorder"};
    private static final String TAG = CaptureScreenUtils.class.getSimpleName();

    private CaptureScreenUtils() {}

    public void init(UriObserver.UriChangeListener uriChangeListener) {
        // All four observers share one background looper, so their onChange calls run one after
        // another on that thread.
        HandlerThread thread = new HandlerThread("uriobserver");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        mExternalVideoObserver = new UriObserver(handler);
        mExternalVideoObserver.setOnUriChangeListener(uriChangeListener);
        mExternalImageObserver = new UriObserver(handler);
        mExternalImageObserver.setOnUriChangeListener(uriChangeListener);
        mInternalImageObserver = new UriObserver(handler);
        mInternalImageObserver.setOnUriChangeListener(uriChangeListener);
        mInternalVideoObserver = new UriObserver(handler);
        mInternalVideoObserver.setOnUriChangeListener(uriChangeListener);
        // change locks writeLock, so calling change before init throws NullPointerException.
        ReadWriteLock lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
    }

    public static CaptureScreenUtils instance() {
        // The holder class is initialized on first access, so the single instance is created
        // lazily and exactly once.
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final CaptureScreenUtils INSTANCE = new CaptureScreenUtils();
    }

    public static boolean isFastClick() {
        long currentTime = System.currentTimeMillis();//当前系统时间
        // Example: calls at 1000 ms and 1300 ms are 300 ms apart, which is below 500, so the
        // second call returns true. A third call at 1900 ms measures from 1300 and returns false.
        boolean isFastClick = currentTime - lastClickTime < MIN_DELAY_TIME;
        lastClickTime = currentTime;
        return isFastClick;
    }

    /**
     * 数据监测改变方法
     * @param activity
     * @param isSelfChange
     * @param uri
     */
    public void change(final Activity activity, Boolean isSelfChange, final Uri uri ) {
        // uri must not be null; it is dereferenced here before any check.
        Log.e(TAG,"selfChange="+isSelfChange+",  uri="+uri.toString());
        // Held for the whole body and released in the outer finally, including on the early
        // returns.
        writeLock.lock();
        try {
            String uriPath = "";
            if(uri.getPath()!=null) {
                // Lowercased so that the "video" and "image" tests and the stored video paths
                // ignore case.
                uriPath = uri.getPath().toLowerCase();
            }
            // Video notifications are filtered before the query. The first video path becomes
            // screenVideoStart, and it is dropped if FilesUtil cannot resolve it to a file larger
            // than 0 MB.
            if(uriPath.contains("video")){

                if (TextUtils.isEmpty(screenVideoStart)){
                    screenVideoStart = uriPath;
                    final String videoPath = FilesUtil.getPath(context, uri);

                    Log.e(TAG,"imagePath0="+videoPath);
                    double fileOrFilesSize = FilesUtil.getFileOrFilesSize(videoPath, FilesUtil.SIZETYPE_MB);
                    Log.e(TAG,"imagePath0 size="+fileOrFilesSize);

                    if (TextUtils.isEmpty(videoPath) || fileOrFilesSize <=0 ){
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                        return;
                    }

                }
                // Runs for every video notification that gets this far and updates lastClickTime
                // even when it returns true, so a burst of notifications keeps extending the quiet
                // period.
                if (isFastClick()){
                    return;
                }
                if (uriPath.equals(screenVideoEnd)){
                    return;
                }
                // Trace for a first video path P: both fields become P in the same call, and the
                // call goes on to the query. Any later notification with P returns at the
                // screenVideoEnd check. A different path Q matches neither field and is queried
                // every time.
                if (uriPath.equals(screenVideoStart)){
                    if (TextUtils.isEmpty(screenVideoEnd)){
                        screenVideoEnd = uriPath;
                    }
                }
            }

            // contentResolver is null until register runs and again after unregister; in that
            // state nothing is queried.
            if (contentResolver != null) {
                Cursor cursor = null;
                String[] projection ;
                // projection only supplies the sort column from Android Q on. The query itself
                // passes no projection, so all columns are returned.
                if (uriPath.contains("video")){
                     projection = new String[]{MediaStore.Video.Media.DATE_ADDED};
                }else{
                     projection = new String[]{MediaStore.Images.ImageColumns.DATE_ADDED};
                }
                try {

                    // Before Q, the newest row is selected by appending "limit 1" to the sort
                    // order. The Video DATE_ADDED constant names the same date_added column that
                    // images use. From Q on, the sort and limit are passed as query-argument
                    // Bundle keys.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        cursor = contentResolver.query(uri, null, null, null, MediaStore.Video.Media.DATE_ADDED + " desc" + " limit 1");
                    }else{
                        Bundle queryArgs = new Bundle();
                        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, projection);
                        queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                        queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                        cursor = contentResolver.query(uri, null, queryArgs, null);
                    }
                    String typ = "";
                    String dat = "";
                    String relativePath = "";
                    long dateAdd =0;
                    // An empty or null cursor falls through to the fallback branch below.
                    if (cursor != null && cursor.moveToFirst()) {
                        if (uriPath.contains("video")){

                            typ = "video";
                            int columnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                            // Video columns are looked up defensively: a missing column or a null
                            // value leaves dat, relativePath or dateAdd at their empty defaults.
                            if(columnIndex != -1 && cursor.getString(columnIndex)!=null) {
                                dat = cursor.getString(columnIndex).toLowerCase();
                            }

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                int pathColumnIndex = cursor.getColumnIndex("relative_path");
                                if(pathColumnIndex != -1 && cursor.getString(pathColumnIndex)!=null ) {
                                    relativePath = cursor.getString(pathColumnIndex);
                                }
                            }

                            int dateAddedColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
                            if (dateAddedColumnIndex != -1 && cursor.getLong(dateAddedColumnIndex)!=0) {
                                dateAdd = cursor.getLong(dateAddedColumnIndex);
                            }
                        }else if (uriPath.contains("image")){
                            typ = "images";
                            dat = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)).toLowerCase();

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                int pathColumnIndex = cursor.getColumnIndex("relative_path");
                                if(pathColumnIndex != -1) {
                                    relativePath = cursor.getString(pathColumnIndex);
                                }
                            }

                            dateAdd = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                        }else{
                            typ = "未知";
                        }
                        Log.e(TAG,"typ="+typ+",  dat="+dat+",  uri="+uri);
                        Log.e(TAG,"type="+typ+",  relativePath="+relativePath+",  uri="+uri);
                        Log.e(TAG,"typ="+typ+",  dateAdd="+dateAdd+",  uri="+uri+",  当前时间："+System.currentTimeMillis());
                        for (String keyWork : KEYWORDS) {
                            // Example: ".../pictures/screenshots/s1.png" added at 100 with
                            // screenTime at 90 matches "screenshot". It sets screenTime to 100 and
                            // breaks, so a second notification for that row no longer matches.
                            if (dat.contains(keyWork) && dateAdd > screenTime) {
                                final String type = typ;
                                final String imagePath = dat;
                                screenTime = dateAdd;

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only rows classified as images open the share screen;
                                        // video matches still advance screenTime.
                                        if ("images".equals(type) || "image".equals(type)) {
                                            QCShareImageScreenActivity.startActivity(activity, imagePath);
                                        }
                                    }
                                });
                                break;
                            }
                        }
                    }else{
                        Log.e(TAG,"uriPath="+uriPath+",  uri="+uri.toString());
                        // With no row to read, falls back to resolving the notified URI itself,
                        // and opens the image screen when the URI string contains "image".
                        final String imagePath = FilesUtil.getPath(context, uri);
                        Log.e(TAG,"imagePath="+imagePath);

                        if (!TextUtils.isEmpty(imagePath)){
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (uri.toString().contains("image")) {
                                        QCShareImageScreenActivity.startActivity(activity, imagePath);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the query or the cursor reads is printed and the
                    // notification is dropped; the finally block below still closes the cursor.
                    e.printStackTrace();
                } finally {
                    if (cursor !=null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    public void register(Context context) {
        // Assigns the static field, so one context is shared by all calls. The observers from init
        // must already exist at this point.
        this.context = context;
        contentResolver = context.getContentResolver();
        if (contentResolver != null) {
            // Each collection is watched with notifyForDescendants set to true, so changes
            // reported on item URIs under it arrive as well.
            contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    true, mExternalVideoObserver);
            contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    true, mExternalImageObserver);
            contentResolver.registerContentObserver(MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                    true, mInternalVideoObserver);
            contentResolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                    true, mInternalImageObserver);

        }
    }

    public void unregister() {
        if (contentResolver != null) {
            contentResolver.unregisterContentObserver(mExternalVideoObserver);
            contentResolver.unregisterContentObserver(mExternalImageObserver);
            contentResolver.unregisterContentObserver(mInternalVideoObserver);
            contentResolver.unregisterContentObserver(mInternalImageObserver);
        }
        // Clearing both fields makes later change calls skip the query and releases the stored
        // context.
        contentResolver = null;
        context = null;
    }

    private Lock readLock;
    private Lock writeLock;
}
