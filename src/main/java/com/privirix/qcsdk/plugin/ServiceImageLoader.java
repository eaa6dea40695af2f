/*
 * Adapts Glide to the customer-service library's UnicornImageLoader interface. loadImage fetches
 * the URL as a bitmap with Glide and passes success or failure to the library's listener, always
 * posted to the UI thread through CtxUtil. loadImageSync always returns null, so images come only
 * through the asynchronous path.
 */
package com.privirix.qcsdk.plugin;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.privirix.android.channel.util.CtxUtil;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.UnicornImageLoader;

public final class ServiceImageLoader implements UnicornImageLoader {
    private Context context;
    public ServiceImageLoader(Context context) {
        this.context = context;
    }

    @Override
    public void loadImage(String url, int targetWidth, int targetHeight, final ImageLoaderListener listener) {
        // The application context ties the request to the app's lifetime rather than to the
        // context passed in.
        Glide.with(context.getApplicationContext())
                .asBitmap()
                .load(url)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(final GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Whichever thread Glide reports from, the listener hears the result on
                        // the UI thread.
                        CtxUtil.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLoadFailed(e);
                            }
                        });
                        // False lets Glide go on to its own failure handling for the submitted
                        // target.
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(final Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        CtxUtil.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLoadComplete(bitmap);
                            }
                        });
                        // True marks the bitmap as handled here, so Glide does not also deliver it
                        // to the submitted target.
                        return true;
                    }
                }).submit();
    }

    @Override
    public Bitmap loadImageSync(String uri, int width, int height) {
        return null;
    }
}
