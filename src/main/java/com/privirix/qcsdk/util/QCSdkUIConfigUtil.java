/*
 * Exposes the UI style settings that QCPlatformEx holds as plain getters. Color getters return the
 * config's int fields as they are. Image getters pass a resource name from the config through
 * drawable(), which looks it up as a drawable in the application's package and loads it. The
 * config object is fetched again on every call, so each getter reflects whatever config
 * QCPlatformEx holds at that moment, not one captured earlier.
 */
package com.privirix.qcsdk.util;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.config.QCSdkUIConfig;

/**
 * 读取 QCPlatformEx 持有的界面样式配置。Drawable 每次调用都新建一个实例（带选中状态的背景不会在多个 View
 * 之间共享状态）；没有配置图片时返回 null，调用方保留布局自带的样式。
 */
public class QCSdkUIConfigUtil {

    /**
     * Every getter dereferences this result, so QCPlatformEx must already hold a UI config when
     * any of them is called.
     */
    private static QCSdkUIConfig config() {
        return QCPlatformEx.getInstance().getUiConfig();
    }

    private static Drawable drawable(String resName) {
        // A null name, or no application yet, gives null.
        if (resName == null || ActivityUtil.application == null) {
            return null;
        }
        int id = ActivityUtil.getResId(ActivityUtil.application, resName, "drawable");
        // A resource id of 0 is taken as "no drawable of that name" and gives null instead of a
        // failed load.
        return id == 0 ? null : ContextCompat.getDrawable(ActivityUtil.application, id);
    }

    /**
     * Colors are returned as the raw int stored in the config; no lookup or default is applied
     * here.
     */
    public static int getQcSdkAppPrivacyCLAUSE_BASE_COLOR() {
        return config().appPrivacyClauseBaseColor;
    }

    public static int getQcSdkAppPrivacyCLAUSE_COLOR() {
        return config().appPrivacyClauseColor;
    }

    public static int getQcSdkBtnTextColor() {
        return config().btnTextColor;
    }

    public static int getQcSdkCancelBtnTextColor() {
        return config().cancelBtnTextColor;
    }

    public static int getQcSdkChartServiceColorLand() {
        return config().chartServiceColorLand;
    }

    public static int getQcSdkChartServiceColorPort() {
        return config().chartServiceColorPort;
    }

    public static int getQcSdkDialogBGColor() {
        return config().dialogBGColor;
    }

    public static int getQcSdkEdtTextColor() {
        return config().edtTextColor;
    }

    public static int getQcSdkEdtTextHintColor() {
        return config().edtTextHintColor;
    }

    public static int getQcSdkPayDescTextColor() {
        return config().payDescTextColor;
    }

    public static int getQcSdkPayPriceTextColor() {
        return config().payPriceTextColor;
    }

    public static int getQcSdkPayProductDescTextColor() {
        return config().payProductDescTextColor;
    }

    public static int getQcSdkPayTypeBtnCheckedTextColor() {
        return config().payTypeBtnCheckedTextColor;
    }

    public static int getQcSdkPayTypeBtnUncheckedTextColor() {
        return config().payTypeBtnUncheckedTextColor;
    }

    public static int getQcSdkSmallBtnTextColor() {
        return config().smallBtnTextColor;
    }

    public static int getQcSdkTipsTextColor() {
        return config().tipsTextColor;
    }

    public static int getQcSdkTitleTextColor() {
        return config().titleTextColor;
    }

    public static int getQcSdkYJNumberColor() {
        return config().yjNumberColor;
    }

    public static int getQcSdkYJOhterLogBtnTextColor() {
        return config().yjOtherLoginBtnTextColor;
    }

    public static int getQcSdkYJSloganTextColor() {
        return config().yjSloganTextColor;
    }

    /**
     * Despite the Path in these names, each returns a loaded Drawable, resolved from the resource
     * name stored in the config, not a file path.
     */
    public static Drawable getQcSdkAppPrivacyCheckSelectorImgPath() {
        return drawable(config().appPrivacyCheckSelectorImg);
    }

    public static Drawable getQcSdkArtificialCertificationAddImgPath() {
        return drawable(config().artificialCertificationAddImg);
    }

    public static Drawable getQcSdkArtificialCertificationDeleteImgPath() {
        return drawable(config().artificialCertificationDeleteImg);
    }

    /**
     * Landscape and portrait backgrounds are separate names, so either can be null while the other
     * resolves.
     */
    public static Drawable getQcSdkBGImgDrawableLand() {
        return drawable(config().bgImgLand);
    }

    public static Drawable getQcSdkBGImgDrawablePort() {
        return drawable(config().bgImgPort);
    }

    public static Drawable getQcSdkBackBtnImgPath() {
        return drawable(config().backBtnImg);
    }

    public static Drawable getQcSdkBtnBackgroundPath() {
        return drawable(config().btnBackground);
    }

    public static Drawable getQcSdkCancelBtnBackgroundPath() {
        return drawable(config().cancelBtnBackground);
    }

    public static Drawable getQcSdkCloseBtnImgPath() {
        return drawable(config().closeBtnImg);
    }

    public static Drawable getQcSdkEdtBackgroundPath() {
        return drawable(config().edtBackground);
    }

    public static Drawable getQcSdkEdtCodeImgPath() {
        return drawable(config().edtCodeImg);
    }

    public static Drawable getQcSdkEdtPasswordImgPath() {
        return drawable(config().edtPasswordImg);
    }

    public static Drawable getQcSdkEdtPhoneImgPath() {
        return drawable(config().edtPhoneImg);
    }

    public static Drawable getQcSdkEdtPwdHideShowSelectorImgPath() {
        return drawable(config().edtPwdHideShowSelectorImg);
    }

    public static Drawable getQcSdkPayTypeBtnCheckedSelectorBackgroundPath() {
        return drawable(config().payTypeBtnCheckedSelectorBackground);
    }

    public static Drawable getQcSdkRealNameEdtIdCardImgPath() {
        return drawable(config().realNameEdtIdCardImg);
    }

    public static Drawable getQcSdkRealNameEdtNameImgPath() {
        return drawable(config().realNameEdtNameImg);
    }

    public static Drawable getQcSdkUploadLineBackgroundPath() {
        return drawable(config().uploadLineBackground);
    }

    /**
     * An http URL, an asset path ending in .json, or the name of a raw resource; never null.
     */
    public static String getQcSdkProgressPathString() {
        // Returned as stored in the config; this class does not check which of the three forms it
        // takes.
        return config().progressPath;
    }
}
