/*
 * Each drawing method copies its source into a mutable ARGB_8888 bitmap, paints one element onto
 * the copy and returns it. Building a full share image therefore means passing each result into
 * the next call. The watermark methods scale the mark first, then each works out a top-left corner
 * from its own corner rule and passes it to drawMark. Right and bottom corners are computed as
 * source size minus mark size minus padding, so a mark larger than the source gets a negative
 * offset and is clipped.
 */
package com.privirix.qcsdk.share.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 截屏分享用的图片工具：读取、缩放、压缩，以及绘制水印、底部背景条和文字。
 * 水印和文字的偏移量单位为 dp；createWaterMaskXxx 的水印宽高为 dp（为0时用水印原尺寸），
 * createWaterMaskXxxPx 的水印宽高为 px。绘制方法都返回新图，不修改原图。
 */
public class BitmapUtil {

    /**
     * 读取本地图片（文件路径或 content:// uri），读取失败返回 null
     */
    public static Bitmap file2Bitmap(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // Content URIs go through the ContentResolver because decodeFile only reads file-system
        // paths; any other string is passed to decodeFile unchanged.
        if (path.startsWith("content://")) {
            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(Uri.parse(path));
                return BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // The stream is closed in finally, so it is released on both the success path and
                // the exception path.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 按比例缩放，bitmap 为 null 时返回 null
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        if (bitmap == null) {
            return null;
        }
        // Each side is rounded and then raised to at least 1 px, because createScaledBitmap
        // rejects zero sizes. For example, 1080×1920 at scale 0.25 becomes 270×480, while 3×3 at
        // 0.1 rounds to 0×0 and is lifted to 1×1.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        // If the computed size equals the input size, createScaledBitmap can return the input
        // object itself, so callers must compare the two before recycling the input.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * 压缩为 JPEG 字节数组；needRecycle 为 true 时压缩后回收原图。bitmap 为 null 时返回 null
     */
    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        // Recycling waits until compress has written all the bytes; when needRecycle is true, the
        // caller must not use the bitmap again.
        if (needRecycle) {
            bitmap.recycle();
        }
        return output.toByteArray();
    }

    public static Bitmap createWaterMaskLeftTop(Context context, Bitmap src, Bitmap watermark,
                                                int paddingLeft, int paddingTop, int width, int height) {
        Bitmap mark = scaleMarkDp(context, watermark, width, height);
        // The paddings are in dp and are converted here; for example, 10 dp at density 3.0 becomes
        // 30 px.
        return drawMark(src, mark, CommonUtil.dp2px(context, paddingLeft), CommonUtil.dp2px(context, paddingTop));
    }

    public static Bitmap createWaterMaskRightTop(Context context, Bitmap src, Bitmap watermark,
                                                 int paddingRight, int paddingTop, int width, int height) {
        Bitmap mark = scaleMarkDp(context, watermark, width, height);
        // The x offset puts the mark's right edge paddingRight dp in from the source's right edge.
        // For a 1080 px wide source, a 150 px mark and 10 dp at density 3.0, x = 1080 − 150 − 30 =
        // 900.
        return drawMark(src, mark,
                src.getWidth() - mark.getWidth() - CommonUtil.dp2px(context, paddingRight),
                CommonUtil.dp2px(context, paddingTop));
    }

    public static Bitmap createWaterMaskLeftBottom(Context context, Bitmap src, Bitmap watermark,
                                                   int paddingLeft, int paddingBottom, int width, int height) {
        Bitmap mark = scaleMarkDp(context, watermark, width, height);
        return drawMark(src, mark,
                CommonUtil.dp2px(context, paddingLeft),
                src.getHeight() - mark.getHeight() - CommonUtil.dp2px(context, paddingBottom));
    }

    public static Bitmap createWaterMaskRightBottom(Context context, Bitmap src, Bitmap watermark,
                                                    int paddingRight, int paddingBottom, int width, int height) {
        Bitmap mark = scaleMarkDp(context, watermark, width, height);
        return drawMark(src, mark,
                src.getWidth() - mark.getWidth() - CommonUtil.dp2px(context, paddingRight),
                src.getHeight() - mark.getHeight() - CommonUtil.dp2px(context, paddingBottom));
    }

    /**
     * 左下角水印，宽高为 px（用户头像）
     */
    public static Bitmap createWaterMaskLeftBottomPx(Context context, Bitmap src, Bitmap watermark,
                                                     int paddingLeft, int paddingBottom, int width, int height) {
        // The width and height go to scaleMark as pixels without conversion, but the paddings are
        // still converted from dp.
        Bitmap mark = scaleMark(watermark, width, height);
        return drawMark(src, mark,
                CommonUtil.dp2px(context, paddingLeft),
                src.getHeight() - mark.getHeight() - CommonUtil.dp2px(context, paddingBottom));
    }

    /**
     * 右下角水印，宽高为 px（二维码）
     */
    public static Bitmap createWaterMaskRightBottomPx(Context context, Bitmap src, Bitmap watermark,
                                                      int paddingRight, int paddingBottom, int width, int height) {
        Bitmap mark = scaleMark(watermark, width, height);
        return drawMark(src, mark,
                src.getWidth() - mark.getWidth() - CommonUtil.dp2px(context, paddingRight),
                src.getHeight() - mark.getHeight() - CommonUtil.dp2px(context, paddingBottom));
    }

    /**
     * 在图片底部画一条整宽的背景条
     */
    public static Bitmap drawRectToBitmap(Bitmap src, int color, int height) {
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // height is in pixels. For example, on a 1920 px tall image, a height of 200 fills rows
        // 1720 to 1920 across the full width.
        canvas.drawRect(0, result.getHeight() - height, result.getWidth(), result.getHeight(), paint);
        return result;
    }

    /**
     * 在左下角绘制一行文字，文字底边距图片底部 paddingBottom dp，左边距 paddingLeft dp。
     * 字号取 scaledTextSize（px）；不大于0时按 textSize（dp）。文字区域先铺一层 bgColor。
     */
    public static Bitmap drawTextToLeftBottom(Context context, Bitmap src, String text, int textSize, int bgColor,
                                              int textColor, int paddingBottom, int paddingLeft, int scaledTextSize) {
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // For example, a scaledTextSize of 0 with a textSize of 22 at density 2.0 gives a 44 px
        // font.
        paint.setTextSize(scaledTextSize > 0 ? scaledTextSize : CommonUtil.dp2px(context, textSize));
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int x = CommonUtil.dp2px(context, paddingLeft);
        int y = result.getHeight() - CommonUtil.dp2px(context, paddingBottom);

        Paint bgPaint = new Paint();
        bgPaint.setColor(bgColor);
        // getTextBounds measures relative to a baseline at (0,0), so shifting the rectangle by (x,
        // y) makes the background fit the glyphs exactly, descenders included. It is painted
        // before the text so the text lands on top.
        canvas.drawRect(x + bounds.left, y + bounds.top, x + bounds.right, y + bounds.bottom, bgPaint);

        paint.setColor(textColor);
        canvas.drawText(text, x, y, paint);
        return result;
    }

    private static Bitmap scaleMarkDp(Context context, Bitmap watermark, int width, int height) {
        // If either size is zero or negative, the watermark keeps its own pixel size; otherwise
        // both sizes are converted from dp before scaling.
        if (width <= 0 || height <= 0) {
            return watermark;
        }
        return scaleMark(watermark, CommonUtil.dp2px(context, width), CommonUtil.dp2px(context, height));
    }

    private static Bitmap scaleMark(Bitmap watermark, int width, int height) {
        // When no scaling is needed, the input object itself is returned, so the result may be the
        // same bitmap as the input.
        if (width <= 0 || height <= 0 || (watermark.getWidth() == width && watermark.getHeight() == height)) {
            return watermark;
        }
        return Bitmap.createScaledBitmap(watermark, width, height, true);
    }

    private static Bitmap drawMark(Bitmap src, Bitmap mark, int left, int top) {
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        // A null paint draws the mark at full opacity; any part that falls outside the copy is
        // clipped.
        canvas.drawBitmap(mark, left, top, null);
        return result;
    }
}
