/*
 * Shows the manual ID-card verification dialog, where the player picks, previews, deletes and
 * submits two images. onCreate sets the layout, reads intent extras, and initializes PluginManager
 * with the intent. It then binds the views and hands them to PluginManager, and finally restyles
 * them from QCSdkUIConfigUtil. The button handlers, activity results and permission results are
 * all forwarded to PluginManager, which does the image and upload work. onDestroy unregisters the
 * activity, releases PluginManager and clears the static view fields.
 */
package com.privirix.qcsdk.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.plugin.PluginManager;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.QCSdkUIConfigUtil;

/**
 * 人工身份证核实对话Activity
 *
 */
public class ArtificialCertificationDialogActivity extends QCBaseActivity {

    private static final String tag = ArtificialCertificationDialogActivity.class.getSimpleName();

    /**
     * These views are static, so each onCreate replaces the views of any earlier instance, and
     * onDestroy clears them.
     */
    protected static View progressBar = null;

    /**
     * Slot 1 and slot 2 each have an add view and a preview view; bindViews passes both slots to
     * PluginManager.
     */
    private static ImageView addImageView1 = null;
    private static ImageView addImageView2 = null;
    private static ImageView previewImageView1 = null;
    private static ImageView previewImageView2 = null;

    private static ImageView deleteImageView1 = null;
    private static ImageView deleteImageView2 = null;

    private static View uploadLineView1 = null;
    private static View uploadLineView2 = null;
    /**
     * Unlike the views above, this one is an instance field.
     */
    private TextView descTextView = null;

    /**
     * Reads the fields filled by bindViews, so it must run after it. Each custom drawable or color
     * replaces the layout default only where the config supplies one.
     */
    private void applyUiConfig() {
        layoutDialog(55, 0);

        Button btnCancel = findViewById(R.id.btn_cancel);
        if (btnCancel != null) {
            if (QCSdkUIConfigUtil.getQcSdkCancelBtnBackgroundPath() != null) {
                // setBackground exists only from API 16, so older devices use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    btnCancel.setBackground(QCSdkUIConfigUtil.getQcSdkCancelBtnBackgroundPath());
                } else {
                    btnCancel.setBackgroundDrawable(QCSdkUIConfigUtil.getQcSdkCancelBtnBackgroundPath());
                }
            }
            btnCancel.setTextColor(QCSdkUIConfigUtil.getQcSdkCancelBtnTextColor());
        }

        // A null config drawable keeps the layout's own image.
        if (addImageView1 != null && QCSdkUIConfigUtil.getQcSdkArtificialCertificationAddImgPath() != null) {
            addImageView1.setImageDrawable(QCSdkUIConfigUtil.getQcSdkArtificialCertificationAddImgPath());
        }

        if (addImageView2 != null && QCSdkUIConfigUtil.getQcSdkArtificialCertificationAddImgPath() != null) {
            addImageView2.setImageDrawable(QCSdkUIConfigUtil.getQcSdkArtificialCertificationAddImgPath());
        }

        if (deleteImageView1 != null && QCSdkUIConfigUtil.getQcSdkArtificialCertificationDeleteImgPath() != null) {
            deleteImageView1.setImageDrawable(QCSdkUIConfigUtil.getQcSdkArtificialCertificationDeleteImgPath());
        }

        if (deleteImageView2 != null && QCSdkUIConfigUtil.getQcSdkArtificialCertificationDeleteImgPath() != null) {
            deleteImageView2.setImageDrawable(QCSdkUIConfigUtil.getQcSdkArtificialCertificationDeleteImgPath());
        }

        if (uploadLineView1 != null && QCSdkUIConfigUtil.getQcSdkUploadLineBackgroundPath() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                uploadLineView1.setBackground(QCSdkUIConfigUtil.getQcSdkUploadLineBackgroundPath());
            } else {
                uploadLineView1.setBackgroundDrawable(QCSdkUIConfigUtil.getQcSdkUploadLineBackgroundPath());
            }
        }

        if (uploadLineView2 != null && QCSdkUIConfigUtil.getQcSdkUploadLineBackgroundPath() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                uploadLineView2.setBackground(QCSdkUIConfigUtil.getQcSdkUploadLineBackgroundPath());
            } else {
                uploadLineView2.setBackgroundDrawable(QCSdkUIConfigUtil.getQcSdkUploadLineBackgroundPath());
            }
        }

        if (descTextView != null) {
            descTextView.setTextColor(QCSdkUIConfigUtil.getQcSdkTipsTextColor());
        }

        // The five tip views are looked up locally, and any that are missing from the layout are
        // skipped.
        TextView tips1 = findViewById(R.id.tips1);
        TextView tips2 = findViewById(R.id.tips2);
        TextView tips3 = findViewById(R.id.tips3);
        TextView tips4 = findViewById(R.id.tips4);
        TextView tips5 = findViewById(R.id.tips5);
        if (tips1 != null) {
            tips1.setTextColor(QCSdkUIConfigUtil.getQcSdkTipsTextColor());
        }
        if (tips2 != null) {
            tips2.setTextColor(QCSdkUIConfigUtil.getQcSdkTipsTextColor());
        }
        if (tips3 != null) {
            tips3.setTextColor(QCSdkUIConfigUtil.getQcSdkTipsTextColor());
        }
        if (tips4 != null) {
            tips4.setTextColor(QCSdkUIConfigUtil.getQcSdkTipsTextColor());
        }
        if (tips5 != null) {
            tips5.setTextColor(QCSdkUIConfigUtil.getQcSdkTipsTextColor());
        }

        // The span covers the four characters before the last one; for a 20-character string that
        // is indices 15 to 19. The string must therefore have at least five characters.
        CharSequence text = getText(R.string.qc_desc_artificial_certification);
        SpannableString spannable = new SpannableString(text);


        // The click handler is empty, so the span only recolors that text and removes its
        // underline.
        spannable.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(QCSdkUIConfigUtil.getQcSdkAppPrivacyCLAUSE_COLOR());
                ds.setUnderlineText(false);
            }
        }, text.length() - 5, text.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Requires desc_tv in the layout, since the view is used here without a null check.
        // LinkMovementMethod lets the span receive touches.
        descTextView.setText(spannable);
        descTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * initViews runs first, before the lookups. The two PluginManager calls come last so they
     * receive the views just found.
     */
    private void bindViews() {
        initViews();

        progressBar = findViewById(R.id.progress_bar);
        descTextView = findViewById(R.id.desc_tv);

        addImageView1 = findViewById(R.id.img1);
        addImageView2 = findViewById(R.id.img2);
        previewImageView1 = findViewById(R.id.img10);
        previewImageView2 = findViewById(R.id.img20);

        deleteImageView1 = findViewById(R.id.imgDel1);
        deleteImageView2 = findViewById(R.id.imgDel2);

        uploadLineView1 = findViewById(R.id.upload_img1);
        uploadLineView2 = findViewById(R.id.upload_img2);

        // Hands over the progress bar and the add and preview views of both slots, then the upload
        // lines and delete icons.
        PluginManager.getInstance().setImageViews(progressBar, addImageView1, addImageView2, previewImageView1, previewImageView2);
        PluginManager.getInstance().setUploadViews(uploadLineView1, uploadLineView2, deleteImageView1, deleteImageView2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PluginManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    // 取消按钮
    public void onClickReSetButton(View view) {
        // Closes the dialog through ActivityUtil rather than calling finish directly.
        ActivityUtil.finishBaseActivity2(this);
    }

    // 提交按钮回调
    public void onClickSubmitButton(View view) {
        // The activity is given to TaskDispatcher before submitting.
        TaskDispatcher.getInstance().setActivity(this);
        PluginManager.getInstance().submit(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // 删除图片
    public void onUploadDelImg1(View view) {
        // Slot numbers 1 and 2 match the img1 and img2 views.
        PluginManager.getInstance().deleteImage(1);
    }

    // 删除图片
    public void onUploadDelImg2(View view) {
        PluginManager.getInstance().deleteImage(2);
    }

    // 上传图片
    public void onUploadImg1(View view) {
        // Selection results come back through onActivityResult and onRequestPermissionsResult.
        PluginManager.getInstance().selectImage(1);
    }

    // 上传图片
    public void onUploadImg2(View view) {
        PluginManager.getInstance().selectImage(2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before bindViews looks up views, and applyUiConfig must follow
        // bindViews.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qcsdk_activity_artificial_certification);
        readIntentExtras(getIntent());
        // PluginManager is given the intent before the views are handed to it in bindViews.
        PluginManager.getInstance().init(this, getIntent());
        bindViews();
        applyUiConfig();
        // Registered here and removed again in onDestroy.
        ActivityUtil.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
        // PluginManager is released before the static views are cleared.
        PluginManager.getInstance().release();
        // The static views would otherwise keep this destroyed activity and its images.
        progressBar = uploadLineView1 = uploadLineView2 = null;
        addImageView1 = addImageView2 = previewImageView1 = previewImageView2 = deleteImageView1 = deleteImageView2 = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PluginManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
