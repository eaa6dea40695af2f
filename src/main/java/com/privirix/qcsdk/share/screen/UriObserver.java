/*
 * Wraps ContentObserver so that media store notifications, delivered on the handler given at
 * construction, are forwarded to a single UriChangeListener, and only while QCSharePlatform
 * reports screen sharing as open.
 */
package com.privirix.qcsdk.share.screen;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.privirix.qcsdk.share.QCSharePlatform;

/**
 * 截屏监听时 uri变化的回调
 */
public class UriObserver extends ContentObserver {
    private UriChangeListener uriChangeListener;

    public UriObserver(Handler handler) {
        super(handler);
    }

    /**
     * @param selfChange
     * @param uri
     */
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);

        // The open check runs on every notification, so turning it off stops forwarding without
        // unregistering the observer.
        if (QCSharePlatform.getInstance().getQCShareImpl().isOpenScreenShare()) {

            // The listener is optional; with none set, notifications are ignored.
            if (uriChangeListener != null) {
                uriChangeListener.change(selfChange, uri);
            }
        }
    }

    public void setOnUriChangeListener(UriChangeListener uriChangeListener) {
        this.uriChangeListener = uriChangeListener;
    }

    public interface UriChangeListener {

        /**
         * 数据库内容，发生改变 回调方法
         * @param selfChange
         * @param uri
         */
        void change(Boolean selfChange, Uri uri);

    }

}
