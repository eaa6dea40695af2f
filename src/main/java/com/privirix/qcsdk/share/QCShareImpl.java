/*
 * Holds the screenshot-share settings as plain mutable fields with getters and setters. No setter
 * validates or copies its argument, so each getter returns exactly the reference that was stored,
 * including the caller's map and bitmaps. Until a setter runs, the defaults apply: sharing is on,
 * the text size is 22 and the text is white, while the map, bitmaps, content and position are
 * null. Logo width and height share one setter, as do the bar and text colours, so changing one
 * value means passing the other again.
 */
package com.privirix.qcsdk.share;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.HashMap;

/**
 * 截屏分享的开关与水印设置，由 QCSharePlatform 的同名 set 方法写入，截屏监听和截屏分享界面读取。
 */
public class QCShareImpl {

    // 截屏分享开关：关闭时截屏监听不再处理任何变化
    private boolean openScreenShare = true;
    // 二维码链接后追加的参数
    private HashMap<String, Object> urlParamsMap;
    // 游戏logo水印
    private Bitmap gameLogo;
    // logo水印宽高（dp），为0时按图片原尺寸绘制
    private int widthLogo;
    private int heightLogo;
    // 底部背景条颜色
    private int bottomBgColorInt = 0x99000000;
    // 分享文字颜色
    private int textColorInt = Color.WHITE;
    // 分享文字大小，截屏界面用它作除数计算缩放后的字号，不能为0
    private int shareContentTextSize = 22;
    // 用户头像
    private Bitmap userAavatar;
    // 分享文字
    private String shareContent;
    // logo位置："leftTop"（默认）、"rightTop"、"leftBottom"、"rightBottom"
    private String logoPosition;

    public boolean isOpenScreenShare() {
        return openScreenShare;
    }

    public void setOpenScreenShare(boolean openScreenShare) {
        this.openScreenShare = openScreenShare;
    }

    public HashMap<String, Object> getUrlParamsMap() {
        return urlParamsMap;
    }

    public void setUrlParamsMap(HashMap<String, Object> urlParamsMap) {
        this.urlParamsMap = urlParamsMap;
    }

    public Bitmap getGameLogo() {
        return gameLogo;
    }

    public void setGameLogo(Bitmap gameLogo) {
        this.gameLogo = gameLogo;
    }

    public int getWidthLogo() {
        return widthLogo;
    }

    public int getHeightLogo() {
        return heightLogo;
    }

    /**
     * Overwrites both dimensions at once, so a caller that only wants to change the width must
     * pass the current height again, which it can read with getHeightLogo.
     */
    public void setLogoWidthAndHeight(int width, int height) {
        this.widthLogo = width;
        this.heightLogo = height;
    }

    public int getBottomBgColorInt() {
        return bottomBgColorInt;
    }

    public int getTextColorInt() {
        return textColorInt;
    }

    /**
     * @param argb    底部背景条颜色
     * @param colorId 分享文字颜色
     */
    public void setShareContentColorInt(int argb, int colorId) {
        // The second argument, colorId, is stored directly as the colour int that getTextColorInt
        // returns; no lookup is done on it.
        this.bottomBgColorInt = argb;
        this.textColorInt = colorId;
    }

    public int getShareContentTextSize() {
        return shareContentTextSize;
    }

    public void setShareContentTextSize(int shareContentTextSize) {
        this.shareContentTextSize = shareContentTextSize;
    }

    public Bitmap getUserAavatar() {
        return userAavatar;
    }

    public void setUserAavatar(Bitmap userAavatar) {
        this.userAavatar = userAavatar;
    }

    public String getShareContent() {
        return shareContent;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public String getLogoPosition() {
        return logoPosition;
    }

    public void setLogoPosition(String logoPosition) {
        this.logoPosition = logoPosition;
    }
}
