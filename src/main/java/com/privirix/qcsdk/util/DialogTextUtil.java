/*
 * Builds the agreement sentence as spannable text. It starts with the intro string, adds the
 * optional carrier terms as plain text, then the service and privacy links, and the child-privacy
 * link unless the global config hides it. Each link URL comes from LocalPrefs under a fixed key,
 * falling back to the ServerUrls default. A click saves the current screen orientation, then opens
 * the link through QCSdkToolkit. The text must be shown in a TextView with LinkMovementMethod for
 * clicks to work, as DialogUtil.showProtocolDialog does.
 */
package com.privirix.qcsdk.util;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.privirix.qcsdk.ConfigManager;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.activity.R;

/**
 * 协议文字：与 ProtocolView 相同的句子（用户协议、隐私政策，以及未隐藏时的儿童隐私保护条例），
 * 链接为配置的条款颜色、无下划线，点击后用浏览器打开。
 */
public class DialogTextUtil {

    /**
     * The agreement sentence for one-click login, naming the carrier's terms first.
     *
     * @param operator "CM", "CU", "CT", or null for none
     */
    public static CharSequence buildProtocolText(Context ctx, String operator) {
        // Any other operator value, including null, adds no carrier terms.
        String carrierTerms = null;
        if ("CM".equals(operator)) {
            carrierTerms = "《中国移动认证服务条款》";
        } else if ("CU".equals(operator)) {
            carrierTerms = "《中国联通认证服务协议》";
        } else if ("CT".equals(operator)) {
            carrierTerms = "《中国电信天翼账号服务条款》";
        }
        return build(ctx, carrierTerms);
    }

    public static CharSequence getDialogText(Activity activity) {
        return build(activity, null);
    }

    private static CharSequence build(Context ctx, String carrierTerms) {
        SpannableStringBuilder builder = new SpannableStringBuilder(ctx.getString(R.string.qc_sdk_protocol_1));
        if (carrierTerms != null) {
            // The carrier terms are plain text and are not clickable.
            builder.append(carrierTerms).append("、");
        }
        appendLink(builder, ctx.getString(R.string.qc_sdk_service),
                url("welcome_agree_svc_protocol_url", ServerUrls.serviceAgreementUrl));
        builder.append("、");
        appendLink(builder, ctx.getString(R.string.qc_sdk_privacy),
                url("welcome_agree_privacy_url", ServerUrls.privacyPolicyUrl));
        if (!ConfigManager.getGlobalConfig().hideChildPrivacy()) {
            builder.append("、");
            appendLink(builder, ctx.getString(R.string.qc_sdk_child_privacy),
                    url("welcome_agree_children_privacy_url", ServerUrls.childPrivacyPolicyUrl));
        }
        return builder;
    }

    /**
     * The stored link, or the default when none is stored.
     */
    private static String url(String key, String defaultUrl) {
        // An empty stored value and a missing one both fall back to the default.
        String url = LocalPrefs.getInstance().getString(key);
        return TextUtils.isEmpty(url) ? defaultUrl : url;
    }

    private static void appendLink(SpannableStringBuilder builder, String text, final String url) {
        // start is taken before the append so the span covers exactly the link text.
        int start = builder.length();
        builder.append(text);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // The link opens from the current activity, not necessarily the one showing the
                // text. That activity may be null and is still passed to openUrl.
                Activity activity = ActivityUtil.getCurrentActivity();
                if (activity != null) {
                    // 记录跳转前的屏幕方向，返回时恢复
                    LocalPrefs.getInstance().putString("last_screen_status_save",
                            String.valueOf(activity.getResources().getConfiguration().orientation));
                }
                QCSdkToolkit.openUrl(activity, url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The colour is read on every draw, so a config change shows up at the next
                // redraw.
                ds.setColor(QCSdkUIConfigUtil.getQcSdkAppPrivacyCLAUSE_COLOR());
                ds.setUnderlineText(false);
            }
        }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
