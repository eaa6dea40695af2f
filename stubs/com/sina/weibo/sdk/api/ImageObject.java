/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.ImageObject: one picture, as encoded bytes or as
 * a file path (see auth/AuthInfo for why the SDK is replaced).
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageObject {
    /** The picture as JPEG bytes, from setImageData. */
    public byte[] imageData;
    public String imagePath;

    public void setImageData(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }

    public void setImagePath(String path) {
        imagePath = path;
    }
}
