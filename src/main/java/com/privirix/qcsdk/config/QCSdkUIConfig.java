/*
 * Holds one fixed set of style values: every field is final and set by its own initializer, and
 * Builder.build is the only way to get an instance, so every config carries the same colours,
 * drawable names and loading animation.
 */
package com.privirix.qcsdk.config;

/**
 * SDK 界面样式配置，取值为 SDK 自带的样式。颜色为 ARGB 值；图片为 drawable 资源名（null 表示保留布局自带的样式），
 * 每次读取时由 QCSdkUIConfigUtil 新建 Drawable；加载动画为 http 地址、assets 下的 .json 路径或 raw 资源名。
 */
public class QCSdkUIConfig {
    // colours
    public final int appPrivacyClauseBaseColor = 0xFF666666;
    public final int appPrivacyClauseColor = 0xFF1E88E5;
    public final int btnTextColor = 0xFFFFFFFF;
    public final int cancelBtnTextColor = 0xFF666666;
    public final int chartServiceColorLand = 0xFF1E88E5;
    public final int chartServiceColorPort = 0xFF1E88E5;
    /**
     * Alpha 0x99 (153 of 255, about 60 %) over black, the one translucent colour here; all the
     * others use alpha 0xFF and are opaque.
     */
    public final int dialogBGColor = 0x99000000;
    public final int edtTextColor = 0xFF333333;
    public final int edtTextHintColor = 0xFFAAAAAA;
    public final int payDescTextColor = 0xFF666666;
    public final int payPriceTextColor = 0xFFFF6A00;
    public final int payProductDescTextColor = 0xFF333333;
    public final int payTypeBtnCheckedTextColor = 0xFF1E88E5;
    public final int payTypeBtnUncheckedTextColor = 0xFF666666;
    public final int smallBtnTextColor = 0xFF1E88E5;
    public final int tipsTextColor = 0xFF999999;
    public final int titleTextColor = 0xFF333333;
    public final int yjNumberColor = 0xFF333333;
    public final int yjOtherLoginBtnTextColor = 0xFF666666;
    public final int yjSloganTextColor = 0xFF999999;
    // drawable resource names: the bundled panel background and back/close images
    public final String appPrivacyCheckSelectorImg = null;
    public final String artificialCertificationAddImg = null;
    public final String artificialCertificationDeleteImg = null;
    /**
     * Land and Port pairs, here and in chartServiceColor, hold the same kind of value once for
     * each orientation.
     */
    public final String bgImgLand = "qcsdk_bg_img_all_land";
    public final String bgImgPort = "qcsdk_bg_img_all_port";
    public final String backBtnImg = "qcsdk_drawable_dialog_back_btn";
    public final String btnBackground = null;
    public final String cancelBtnBackground = null;
    public final String closeBtnImg = "qcsdk_drawable_dialog_close_btn";
    public final String edtBackground = null;
    public final String edtCodeImg = null;
    public final String edtPasswordImg = null;
    public final String edtPhoneImg = null;
    public final String edtPwdHideShowSelectorImg = null;
    public final String payTypeBtnCheckedSelectorBackground = null;
    public final String realNameEdtIdCardImg = null;
    public final String realNameEdtNameImg = null;
    public final String uploadLineBackground = null;
    // loading animation: the bundled res/raw/qcsdk_loading.json
    public final String progressPath = "qcsdk_loading";

    /**
     * Private, so instances come only from Builder.build.
     */
    private QCSdkUIConfig() {
    }

    /**
     * Has no fields or setters, so nothing set on it can change what build returns.
     */
    public static class Builder {
        public Builder() {
        }

        /**
         * Returns a new instance on each call; because every field is fixed, any two instances
         * hold equal values.
         */
        public QCSdkUIConfig build() {
            return new QCSdkUIConfig();
        }
    }
}
