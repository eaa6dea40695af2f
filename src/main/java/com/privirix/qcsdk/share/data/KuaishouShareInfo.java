/*
 * Adds a web-style title, link URL and thumbnail bytes to the base fields. It also adds an array
 * of video paths alongside the base class's single videoPath, and the constructor fixes the
 * platform type to KUAISHOU. The setters store references without checking them, so the size limit
 * noted on thumbData is left to the caller.
 */
package com.privirix.qcsdk.share.data;

/**
 * 快手分享参数
 */
public class KuaishouShareInfo extends BaseShareInfo {

    // 图文（网页）分享的标题
    private String title;
    // 图文分享时跳转的url
    private String htmlUrl;
    // 图文分享的缩略图，最大64kb
    private byte[] thumbData;
    // 多个本地视频路径
    private String[] videoPaths;

    public KuaishouShareInfo() {
        super(PlatformType.KUAISHOU);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public void setHtmlUrl(String htmlUrl) {
        this.htmlUrl = htmlUrl;
    }

    public byte[] getThumbData() {
        return thumbData;
    }

    public void setThumbData(byte[] thumbData) {
        this.thumbData = thumbData;
    }

    public String[] getVideoPaths() {
        return videoPaths;
    }

    public void setVideoPaths(String[] videoPaths) {
        this.videoPaths = videoPaths;
    }
}
