/*
 * A TextView showing the agreement notice with tappable links to the service agreement, the
 * privacy policy and, unless the global config hides it, the children's privacy policy. initView
 * builds the spanned text from string resources. getProtocol fills the three URLs from LocalPrefs,
 * falling back to ServerUrls. If any URL is still empty, ConfigManager.fetchAgreement is called
 * and getProtocol runs again on the UI thread. Each link looks up its URL at click time, so a
 * later refresh takes effect without rebuilding the text.
 */
package com.privirix.qcsdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.ConfigManager;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.LocalPrefs;
import com.privirix.qcsdk.util.QCSdkUIConfigUtil;

public class ProtocolView extends TextView {

    private String serviceUrl;
    private String privacyUrl;
    private String childPrivacyUrl;

    /**
     * Reused across builds and cleared before the text is rebuilt.
     */
    SpannableStringBuilder textBuilder = new SpannableStringBuilder();

    public ProtocolView(Context context) {
        super(context);
        initView();
    }

    public ProtocolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {

        // 设置文字颜色
        setTextColor(QCSdkUIConfigUtil.getQcSdkAppPrivacyCLAUSE_BASE_COLOR());
        // 设置点击时的背景色
        setHighlightColor(getResources().getColor(android.R.color.transparent));
        // 读取协议链接
        getProtocol();

        // 如果为空，再获取一次
        if (TextUtils.isEmpty(serviceUrl) || TextUtils.isEmpty(privacyUrl) || TextUtils.isEmpty(childPrivacyUrl)) {
            // The refresh runs only when the callback gets a non-null result. It runs on the UI
            // thread, where the click handlers read the URL fields.
            ConfigManager.getInstance().fetchAgreement(new AsyncCallback<Object>() {
                @Override
                public void execute(Object obj) {
                    if (obj != null) {
                        CtxUtil.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                getProtocol();
                            }
                        });

                    }
                }
            });
        }

        // 资源文件获取用户协议文字信息
        textBuilder.clear();

        textBuilder.append(getContext().getString(R.string.qc_sdk_protocol_1));
        // 可点击区域
        appendClickableLink(R.string.qc_sdk_service, 0);
        textBuilder.append("、");
        appendClickableLink(R.string.qc_sdk_privacy, 1);

        // 当前游戏是否要显示 “儿童隐私保护条例”
        if (!ConfigManager.getGlobalConfig().hideChildPrivacy()) {
            textBuilder.append("、");
            appendClickableLink(R.string.qc_sdk_child_privacy, 1);
        }

        setText(textBuilder);
        setMovementMethod(new ClickableLinkMovement());
    }

    /**
     * Appends the resource text and makes it clickable, starting the span trim characters before
     * the appended text. E.g. if the builder is 10 long after the "、" separator, appending a
     * 4-character text with trim 1 gives a span from 9 to 14 that also covers the "、".
     */
    private void appendClickableLink(final int resourceId, int trim) {

        String text = getContext().getString(resourceId);

        int start = textBuilder.length();
        textBuilder.append(text);
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View view) {
                String url = "";
                if (resourceId == R.string.qc_sdk_service) {
                    url = serviceUrl;
                } else if (resourceId == R.string.qc_sdk_privacy) {
                    url = privacyUrl;
                } else if (resourceId == R.string.qc_sdk_child_privacy) {
                    url = childPrivacyUrl;
                } else {
                    return;
                }
                // Falls back to the TaskDispatcher activity when the current one is missing or
                // finishing.
                Activity ac = ActivityUtil.getCurrentActivity();
                if (ac == null || ac.isFinishing()) {
                    ac = TaskDispatcher.getInstance().getFallbackActivity();
                }
                // 记录跳转前的屏幕方向
                LocalPrefs.getInstance().putString("last_screen_status_save", String.valueOf(ac.getResources()
                    .getConfiguration().orientation));

                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                ac.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(QCSdkUIConfigUtil.getQcSdkAppPrivacyCLAUSE_COLOR());
                // 去掉下划线
                ds.setUnderlineText(false);
            }
        };

        textBuilder.setSpan(clickableSpan, start-trim, textBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

    }

    /**
     * Consumes releases above or below the laid-out text, so taps in the padding or in the empty
     * space under the lines never reach a link. E.g. with 20 px top padding, a release at y 12
     * gives -8 and is consumed.
     */
    private static class ClickableLinkMovement extends LinkMovementMethod {

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_UP) {

                int y = (int) event.getY();

                y -= widget.getTotalPaddingTop();

                // Scroll to the visible area of the View.
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int height = layout.getHeight();

                if (y < 0 || y > height) {

                    return true; // Return any non `false` value to stop other event handlers from
                }
            }
            return super.onTouchEvent(widget, buffer, event);
        }
    }

    /**
     * Prefs are re-read on every call, so a later fetchAgreement result replaces an earlier
     * fallback URL.
     */
    private void getProtocol(){

        serviceUrl = LocalPrefs.getInstance().getString("welcome_agree_svc_protocol_url");
        privacyUrl = LocalPrefs.getInstance().getString("welcome_agree_privacy_url");
        childPrivacyUrl = LocalPrefs.getInstance().getString("welcome_agree_children_privacy_url");

        if (TextUtils.isEmpty(serviceUrl)) {
            serviceUrl = ServerUrls.serviceAgreementUrl;
        }

        if (TextUtils.isEmpty(privacyUrl)) {
            privacyUrl = ServerUrls.privacyPolicyUrl;
        }

        if (TextUtils.isEmpty(childPrivacyUrl)) {
            childPrivacyUrl = ServerUrls.childPrivacyPolicyUrl;
        }
    }

}
