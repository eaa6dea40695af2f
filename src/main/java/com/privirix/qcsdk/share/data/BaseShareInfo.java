/*
 * Carries the content every share target can use: text, one image path, several image paths and
 * one video path. It also carries a platform type that is fixed at construction. Subclasses pass
 * their own PlatformType to the protected constructor and add fields specific to their platform.
 */
package com.privirix.qcsdk.share.data;

/**
 * 分享参数基类。每个子类在构造时设置自己的平台类型，QCSharePlatform 按平台类型分发到对应插件。
 */
public abstract class BaseShareInfo {

    /**
     * 分享平台，WEB 为微博
     */
    public enum PlatformType {
        WEB, WX, QQ, QZONE, DOUYIN, KUAISHOU, XHS
    }

    /**
     * This field is final and has no setter, so an info object stays bound to one platform for its
     * whole lifetime.
     */
    private final PlatformType platformType;
    // 文字
    private String text;
    // 单张本地图片路径
    private String imagePath;
    // 多张本地图片路径
    private String[] imagePaths;
    // 单个本地视频路径
    private String videoPath;

    protected BaseShareInfo(PlatformType platformType) {
        this.platformType = platformType;
    }

    public PlatformType getPlatformType() {
        return platformType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String[] getImagePaths() {
        return imagePaths;
    }

    public void setImagePaths(String[] imagePaths) {
        this.imagePaths = imagePaths;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }
}
