/*
 * Drives the SDK's dialog-style screens: it pins the font scale to 1, sizes a central panel from
 * the display's real size in dp for the current orientation, and applies configured colors,
 * drawables, margins and text sizes. Callers must set the content view and call initViews before
 * layoutDialog, which reads the view fields filled there and skips any that are null; three layout
 * flags pick the extra resizing. onCreate picks the orientation, onResume reapplies full screen,
 * cutout handling and background, and onDestroy detaches the keyboard listener. The preference
 * last_screen_status_save carries orientation: the service button stores it, onCreate restores and
 * clears it, and the back button clears it.
 */
package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.ConfigManager;
import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.plugin.YiJianLoginDelegate;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkUIConfigUtil;
import com.privirix.qcsdk.util.LocalPrefs;
import com.privirix.qcsdk.util.GameIdValidator;

/**
 * Every subclass inherits the font-scale pinning, the back-key suppression and the orientation
 * restore done in the overrides below; the public fields are per-instance inputs to and outputs of
 * the layout pass.
 */
public class QCBaseActivity extends Activity {
    private static final String logTag = QCBaseActivity.class.getSimpleName();
    
    /**
     * Row whose top margin layoutDialogWithSize scales with dialog height. initViews does not
     * assign it, so it is only adjusted when a subclass sets it. In portrait switch-login mode its
     * margin is set twice and the later value wins.
     */
    public RelativeLayout inputBtnLayout;

    /**
     * Chooses the finish helper in onClickBackButton and whether setupDisplayCutout shifts the
     * back button for the cutout; readIntentExtras always sets it to false.
     */
    public boolean isFinishOnBack = true;
    /**
     * When false the customer-service entry is hidden whatever the remote config says, except in
     * demo packages, which always show it.
     */
    public boolean isBottomWidgetEnabled = true;
    /**
     * Selects the back icon instead of the close icon and, in updateWindowBackground, whether the
     * window may stay transparent; read from the isBackState intent extra.
     */
    public boolean isBackState = false; /// 是否为返回状态

    /**
     * Layout flags read by layoutDialogWithSize. In portrait they are tested in the order switch
     * layout, compact, switch-login, so only the first true one applies; in landscape switch
     * layout wins, then compact, then switch-login.
     */
    public boolean isCompactLayout = false; /// 是否使用紧凑布局
    public boolean isSwitchLayout = false;
    public boolean isSwitchLoginMode = false; /// 是否使用切换登录布局

    /**
     * View references filled by initViews from fixed ids; each stays null when the layout lacks
     * that id, and layoutDialogWithSize checks for null before every use.
     */
    public View layoutAll = null;
    public RelativeLayout centerField = null;
    public LinearLayout loginLayoutTop = null;
    public ImageView dialogBackImage = null;
    public TextView bottomWidget = null; /// 客服入口

    public TextView titleView = null;
    public ImageView dialogLogoImage = null;

    /**
     * Dialog size in dp recorded by the last layoutDialogWithSize call in that orientation; the
     * other orientation's pair keeps its earlier value, 0 until first computed.
     */
    public int portraitWidth = 0;
    public int portraitHeight = 0;
    public int landscapeWidth = 0;
    public int landscapeHeight = 0;

    /**
     * Listener installed by setupKeyboardScroll and kept so removeKeyboardScroll can detach it
     * from the decor view.
     */
    public ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = null;

    /**
     * Returns a context whose resources use the given font scale; attachBaseContext passes 1 so
     * the system font-size setting does not change the SDK's text sizes.
     * createConfigurationContext needs API 17.
     */
    public static Context createContextWithFontScale(Context context, float fontScale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.fontScale = fontScale;
        return context.createConfigurationContext(configuration);
    }

    /**
     * Counts offered login types: 2 by default, 3 when the global login mode is non-zero and the
     * remote config allows guests, then one less unless quick login is enabled remotely and
     * globally and the delegate is available. Mode 0 with quick login off gives 1; a non-zero mode
     * with guests and quick login available gives 3.
     */
    public static int getLoginTypeCount() {
        int typeCount = 2;
        if (ConfigManager.getGlobalConfig().getLoginMode() != 0) {
            typeCount = ConfigManager.getInstance().getRemoteConfig().isGuest() ? 3 : typeCount;
        }

        return ConfigManager.getInstance().getRemoteConfig().isQuickLoginEnabled() && ConfigManager.getGlobalConfig().isYiJianEnabled() && !YiJianLoginDelegate.getInstance().isUnavailable() ? typeCount : typeCount - 1;
    }

    /**
     * onResume calls this only on API 28 and up, where DisplayCutout exists. When isFinishOnBack
     * is set, the back button's left margin becomes its base dimension plus the cutout's left safe
     * inset each time insets are applied; the window is then allowed to draw into the cutout on
     * the short edges.
     */
    protected void setupDisplayCutout() {

        if (isFinishOnBack) {
            final View backButton = findViewById(R.id.btnBack);
            if (backButton != null) {

                backButton.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {

                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        final DisplayCutout cutout = insets.getDisplayCutout();
                        // Without a cutout the margin stays as laid out.
                        if (cutout != null) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                            layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.qc_margin_back_btn_left) + cutout.getSafeInsetLeft();
                            v.setLayoutParams(layoutParams);
                        }
                        return insets.consumeSystemWindowInsets();
                    }
                });
            }
        }

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
    }

    /**
     * Uses the default base heights: 340 dp in landscape and 450 dp in portrait.
     */
    protected void layoutDialog(int landscapeY, int portraitY) {
        layoutDialogWithSize(landscapeY, portraitY, 340, 450);
    }

    /**
     * Sizes and styles the dialog for the orientation in the current resources. Base heights are
     * the design heights all scaling is measured against and are integer divisors, so they must be
     * non-zero; landscapeY and portraitY are design offsets for loginLayoutTop. Results land in
     * the layout params of the views found here and in portraitWidth/Height or
     * landscapeWidth/Height. Orientation is read at call time, so the method must run again after
     * a rotation to match.
     */
    protected void layoutDialogWithSize(int landscapeY, int portraitY, int landscapeBaseHeight, int portraitBaseHeight) {
        // 绘制自定义按钮样式
        Button btnSubmit = findViewById(R.id.btn_submit);
        // A custom background is applied only when the UI config supplies one; the text color is
        // always applied.
        if (btnSubmit != null) {
            if (QCSdkUIConfigUtil.getQcSdkBtnBackgroundPath() != null) {
                // setBackground exists from API 16; older versions use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    btnSubmit.setBackground(QCSdkUIConfigUtil.getQcSdkBtnBackgroundPath());
                } else {
                    btnSubmit.setBackgroundDrawable(QCSdkUIConfigUtil.getQcSdkBtnBackgroundPath());
                }
            }
            btnSubmit.setTextColor(QCSdkUIConfigUtil.getQcSdkBtnTextColor());
        }

        if (titleView != null) {
            titleView.setTextColor(QCSdkUIConfigUtil.getQcSdkTitleTextColor());
        }

        // The window color depends on isBackState and on the previous activity; see
        // updateWindowBackground.
        updateWindowBackground();

        if (dialogBackImage != null) {

            // Drawables are looked up by name at runtime in the app's package; getIdentifier
            // returns 0 when a name is missing.
            int backResId = getResources().getIdentifier("qcsdk_drawable_dialog_back_btn", "drawable", getPackageName());
            int resId = isBackState ? backResId : getResources().getIdentifier("qcsdk_drawable_dialog_close_btn", "drawable", getPackageName());
            dialogBackImage.setImageResource(resId);

            // A configured close or back image replaces the packaged one set just above.
            if (!isBackState) {
                // 关闭按钮自定义
                if (QCSdkUIConfigUtil.getQcSdkCloseBtnImgPath() != null) {
                    dialogBackImage.setImageDrawable(QCSdkUIConfigUtil.getQcSdkCloseBtnImgPath());
                }
            } else {
                // 返回按钮自定义样式
                if (QCSdkUIConfigUtil.getQcSdkBackBtnImgPath() != null) {
                    dialogBackImage.setImageDrawable(QCSdkUIConfigUtil.getQcSdkBackBtnImgPath());
                }
            }
        }

        // The packaged background defaults to the portrait image and switches to the landscape
        // image in landscape; configured drawables then override it for the same orientation.
        int resId = getResources().getIdentifier("qcsdk_bg_img_all_port", "drawable", getPackageName());
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            resId = getResources().getIdentifier("qcsdk_bg_img_all_land", "drawable", getPackageName());
        }

        RelativeLayout.LayoutParams paramC = null;
        if (centerField != null) {
            centerField.setBackgroundResource(resId);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (QCSdkUIConfigUtil.getQcSdkBGImgDrawableLand() != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        centerField.setBackgroundDrawable(QCSdkUIConfigUtil.getQcSdkBGImgDrawableLand());
                    } else {
                        centerField.setBackground(QCSdkUIConfigUtil.getQcSdkBGImgDrawableLand());
                    }
                }
            } else {
                if (QCSdkUIConfigUtil.getQcSdkBGImgDrawablePort() != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        centerField.setBackgroundDrawable(QCSdkUIConfigUtil.getQcSdkBGImgDrawablePort());
                    } else {
                        centerField.setBackground(QCSdkUIConfigUtil.getQcSdkBGImgDrawablePort());
                    }
                }
            }

            // paramC is edited in place by both orientation branches and reapplied at the end of
            // the method.
            paramC = (RelativeLayout.LayoutParams) centerField.getLayoutParams();
        }

        // getRealSize includes the system bars, so sizing uses the whole screen rather than the
        // app area; before API 17 only getSize exists.
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            defaultDisplay.getRealSize(point);
        } else {
            defaultDisplay.getSize(point);
        }
        int dispWidth = point.x;
        int dispHeight = point.y;

        // Both dimensions are converted to dp, so every threshold below (420, 400, 320, 280) is in
        // dp.
        int dispWidthDp = ActivityUtil.px2dip(this, dispWidth);
        int dispHeightDp = ActivityUtil.px2dip(this, dispHeight);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The width limit is the display width minus a margin share. With portraitBaseHeight
            // 450 and a 360 dp wide display: 36000 / 450 = 80, then 80 * 360 / 750 = 38, leaving
            // 322 dp. Integer math runs left to right, so each step truncates.
            int maxDlgWidthDp = dispWidthDp - (60 * 600) / portraitBaseHeight * dispWidthDp / 750;
            // Height starts at the base height but never below 450 dp, and the width it implies at
            // a 465:660 ratio is compared with the limit.
            int dlHeightDp = Math.max(450, portraitBaseHeight);
            int maxDlgHeightDp = (dlHeightDp * 465) / 660;
            // At 450 dp the implied width is 317 dp, under 322, so the dialog is 317 by 450. On a
            // 320 dp display the limit is 286, the width becomes 286 and the height is recomputed
            // to 286 * 660 / 465 = 405 dp, keeping the ratio.
            int dlWidthDp = Math.min(maxDlgHeightDp, maxDlgWidthDp);
            if (maxDlgHeightDp != dlWidthDp) {
                dlHeightDp = (dlWidthDp * 660) / 465;
            }

            portraitWidth = dlWidthDp;
            portraitHeight = dlHeightDp;

            if (paramC != null) {
                paramC.width = ActivityUtil.dp2Pix(this, dlWidthDp);
                paramC.height = ActivityUtil.dp2Pix(this, dlHeightDp);
            }

            QCLog.d(logTag, "dlWidthDp: " + dlWidthDp);
            QCLog.d(logTag, "dlHeightDp: " + dlHeightDp);

            // 根据高度调整第一个按钮的高度
            if (inputBtnLayout != null) {
                // Below 420 dp the row loses its top margin; otherwise the margin dimension is
                // scaled by dialog height over base height, full size at 450 over 450.
                float inputBtnMargin = getResources().getDimension(R.dimen.qcsdk_margin_input_btn_vertical2);
                LinearLayout.LayoutParams inputBtnParams = (LinearLayout.LayoutParams) inputBtnLayout.getLayoutParams();
                if (dlHeightDp < 420) {
                    inputBtnParams.topMargin = 0;
                } else {
                    inputBtnParams.topMargin = (int) (inputBtnMargin * dlHeightDp / portraitBaseHeight);
                }
                inputBtnLayout.setLayoutParams(inputBtnParams);
            }

            // Each branch below only acts when the dialog shrank below its base height; a dialog
            // at full base height keeps the layout's own sizes.
            if (isSwitchLayout) {
                if (dlHeightDp < portraitBaseHeight) {
                    TextView title = findViewById(R.id.title);
                    TextView currency = findViewById(R.id.currency_symbol);
                    TextView price = findViewById(R.id.price);
                    // Title size is the title dimension in dp scaled by dlHeightDp /
                    // portraitBaseHeight.
                    float titleTextSize = (float) (ActivityUtil.px2dip(this, (int) getResources().getDimension(R.dimen.qcsdk_text_size_title))
                            * dlHeightDp) / portraitBaseHeight;
                    float btnLabelTextSize;
                    // Label sizes step by dialog height: above 400 dp it is 28, above 320 it is
                    // 25, else 20, then scaled by height over base; 405 over 450 gives 28 * 405 /
                    // 450 = 25.2 dp.
                    if (dlHeightDp > 400) {
                        ActivityUtil.dp2Pix(this, 10.0F);
                        btnLabelTextSize = 28;
                    } else if (dlHeightDp > 320){
                        ActivityUtil.dp2Pix(this, 8.0F);
                        btnLabelTextSize = 25;
                    } else {
                        ActivityUtil.dp2Pix(this, 5.0F);
                        btnLabelTextSize = 20;
                    }
                    btnLabelTextSize = (btnLabelTextSize * dlHeightDp) / portraitBaseHeight;

                    if (currency != null) {
                        currency.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnLabelTextSize);
                    }
                    if (price != null) {
                        price.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnLabelTextSize);
                    }
                    // The title gets no bottom margin here, unlike the compact branch, which sets
                    // one.
                    if (title != null) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) title.getLayoutParams();
                        params.bottomMargin = 0;
                        title.setLayoutParams(params);
                        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
                    }
                }
            } else if (isCompactLayout) {
                if (dlHeightDp < portraitBaseHeight) {
                    TextView title = findViewById(R.id.title);
                    TextView currency = findViewById(R.id.currency_symbol);
                    TextView price = findViewById(R.id.price);
                    int titleBottomMarginPx;
                    float btnLabelTextSize;
                    // The compact layout uses the same height bands, but its sizes are not scaled:
                    // 405 dp gives a 10 dp title margin and 28 dp labels.
                    if (dlHeightDp > 400) {
                        titleBottomMarginPx = ActivityUtil.dp2Pix(this, 10.0F);
                        btnLabelTextSize = 28;
                    } else if (dlHeightDp > 320){
                        titleBottomMarginPx = ActivityUtil.dp2Pix(this, 8.0F);
                        btnLabelTextSize = 25;
                    } else {
                        titleBottomMarginPx = ActivityUtil.dp2Pix(this, 5.0F);
                        btnLabelTextSize = 20;
                    }

                    if (currency != null) {
                        currency.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnLabelTextSize);
                    }
                    if (price != null) {
                        price.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnLabelTextSize);
                    }
                    if (title != null) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) title.getLayoutParams();
                        params.bottomMargin = titleBottomMarginPx;
                        title.setLayoutParams(params);
                    }
                }
            } else if (isSwitchLoginMode) {
                // Only shrunk dialogs are touched. Each computed margin ends up on one view:
                // switchLoginMargin on the switch row bottom, inputTopMarginPx on the account
                // block top, switchMarginPx on the submit button top, loginMarginPx on the
                // inputBtnLayout top and otherInputTopMargin on the code input top.
                if (dlHeightDp < portraitBaseHeight) {
                    LinearLayout switchLoginLayout = findViewById(R.id.switch_login_layout);
                    LinearLayout inputLayout = findViewById(R.id.sub_layout_acct);
                    LinearLayout acctLayout = findViewById(R.id.acct_layout);
                    LinearLayout codeLayout = findViewById(R.id.layout_input_code);

                    // Dimensions come back in pixels, so the subtractions below convert their dp
                    // amounts with dp2Pix before subtracting.
                    float marginBottom2 =  getResources().getDimension(R.dimen.qcsdk_margin_title_bottom2);
                    float marginBottom3 =  getResources().getDimension(R.dimen.qcsdk_margin_input_btn_vertical3);
                    float smsBtnMarginBottom2 =  getResources().getDimension(R.dimen.qcsdk_margin_input_btn_vertical2);

                    float loginBtnMarginBottom2 =  getResources().getDimension(R.dimen.qcsdk_margin_input_btn_vertical2);

                    int inputBottomMargin2Px = (int) getResources().getDimension(R.dimen.qcsdk_margin_input_btn_vertical2);

                    int switchLoginMargin;
                    int inputTopMarginPx;
                    int switchMarginPx;
                    int loginMarginPx;
                    int otherInputTopMargin;
                    // Bands in dp: 440 and up, 430–439, 420–429, 410–419, 400–409, 390–399,
                    // 380–389, 370–379 and below 370. Inside a band one margin shrinks by 1 dp for
                    // each dp under the band's top. At 435 the switch and input margins lose 440 -
                    // 435 = 5 dp.
                    if (dlHeightDp >= 440) {
                        // The top band subtracts the gap to the base height, not to 440: at 440
                        // with a 450 base the switch margin loses 10 dp.
                        switchLoginMargin = (int) (getResources().getDimension(R.dimen.qcsdk_margin_title_bottom3) - ActivityUtil.dp2Pix(this, portraitBaseHeight - dlHeightDp));
                        inputTopMarginPx = (int) getResources().getDimension(R.dimen.qcsdk_margin_input_btn_vertical34);
                        switchMarginPx = (int) getResources().getDimension(R.dimen.qcsdk_margin_input_btn_vertical1);
                        loginMarginPx = (int) loginBtnMarginBottom2;

                        otherInputTopMargin = inputBottomMargin2Px;
                    } else {
                        if (dlHeightDp >= 430) {
                            switchLoginMargin = (int) marginBottom2;
                            inputTopMarginPx = (int) (getResources().getDimension(R.dimen.qcsdk_margin_input_btn_vertical34) - ActivityUtil.dp2Pix(this, (float) (440 - dlHeightDp)));
                            switchMarginPx = (int) (getResources().getDimension(R.dimen.qcsdk_margin_input_btn_vertical1) - ActivityUtil.dp2Pix(this, (float) (440 - dlHeightDp)));
                            loginMarginPx = (int) loginBtnMarginBottom2;

                            otherInputTopMargin = inputBottomMargin2Px;
                        } else {
                            if (dlHeightDp < 420) {
                                // From 410 to 419 every margin uses its plain dimension.
                                if (dlHeightDp >= 410) {
                                    switchLoginMargin = (int) marginBottom2;
                                    inputTopMarginPx = (int) marginBottom3;
                                    switchMarginPx = (int) smsBtnMarginBottom2;
                                    loginMarginPx = (int) loginBtnMarginBottom2;
                                    otherInputTopMargin = inputBottomMargin2Px;
                                } else {
                                    if (dlHeightDp >= 400) {
                                        switchLoginMargin = (int) marginBottom2;
                                        inputTopMarginPx = (int) marginBottom3;
                                        switchMarginPx = (int) smsBtnMarginBottom2;
                                        // From 400 to 409 only the login margin shrinks: at 405 it
                                        // loses 410 - 405 = 5 dp.
                                        loginMarginPx = (int) (loginBtnMarginBottom2 - ActivityUtil.dp2Pix(this, (float) (410 - dlHeightDp)));
                                        otherInputTopMargin = inputBottomMargin2Px;
                                    } else {
                                        if (dlHeightDp >= 390) {
                                            switchLoginMargin = (int) marginBottom2;

                                            inputTopMarginPx = (int) marginBottom3;
                                            switchMarginPx = (int) smsBtnMarginBottom2;
                                            // From 390 to 399 the login margin loses 400 -
                                            // dlHeightDp dp, for example 8 dp at 392.
                                            loginMarginPx = (int) (loginBtnMarginBottom2 - ActivityUtil.dp2Pix(this, (float) (400 - dlHeightDp)));
                                            otherInputTopMargin = inputBottomMargin2Px;
                                        } else {
                                            if (dlHeightDp >= 380) {

                                                // From 380 to 389 three margins are halved and 390 -
                                                // dlHeightDp dp is taken off the login margin.
                                                switchLoginMargin = (int) (marginBottom2 / 2f);
                                                inputTopMarginPx = (int) (marginBottom3 / 2f);
                                                switchMarginPx = (int) (smsBtnMarginBottom2 / 2f);
                                                loginMarginPx = (int) (loginBtnMarginBottom2 - ActivityUtil.dp2Pix(this, (float) (390 - dlHeightDp)));
                                                otherInputTopMargin = inputBottomMargin2Px;
                                            } else {
                                                if (dlHeightDp >= 370) {
                                                    // From 370 to 379 the code input margin is halved as
                                                    // well.
                                                    inputTopMarginPx = (int) (marginBottom3 / 2f);
                                                    switchMarginPx = (int) (smsBtnMarginBottom2 / 2f);
                                                    otherInputTopMargin = inputBottomMargin2Px / 2;
                                                    switchLoginMargin = (int) (marginBottom2 / 2f);
                                                } else {
                                                    // Below 370 fixed small margins in dp are used
                                                    // instead of dimensions.
                                                    switchLoginMargin = ActivityUtil.dp2Pix(this, 4.0F);
                                                    inputTopMarginPx = ActivityUtil.dp2Pix(this, 4.0F);
                                                    switchMarginPx = ActivityUtil.dp2Pix(this, 2.0F);
                                                    otherInputTopMargin = ActivityUtil.dp2Pix(this, 4.0F);
                                                }
                                                // Below 380 the login row has no top margin in
                                                // either remaining band.
                                                loginMarginPx = 0;
                                            }
                                        }
                                    }
                                }
                            } else {
                                switchLoginMargin = (int) marginBottom2;
                                inputTopMarginPx = (int) marginBottom3;
                                // From 420 to 429 only the submit margin shrinks, by 430 -
                                // dlHeightDp dp.
                                switchMarginPx = (int) (getResources().getDimension(R.dimen.qcsdk_margin_input_btn_vertical1) - ActivityUtil.dp2Pix(this, (float) (430 - dlHeightDp)));
                                loginMarginPx = (int) loginBtnMarginBottom2;
                                otherInputTopMargin = inputBottomMargin2Px;
                            }
                        }
                    }

                    // Below 400 dp the switch buttons' text and both input heights are also scaled
                    // by dlHeightDp / portraitBaseHeight.
                    if (dlHeightDp < 400) {
                        float btnLabelTextSize = (float) (ActivityUtil.px2dip(this, (int) getResources().getDimension(R.dimen.qcsdk_text_size_title))
                                * dlHeightDp) / portraitBaseHeight;
                        Button switchPwdBtn = findViewById(R.id.btn_switch_pwd_login);
                        Button switchCodeBtn = findViewById(R.id.btn_switch_code_login);
                        if (switchPwdBtn != null) {
                            switchPwdBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnLabelTextSize);
                        }
                        if (switchCodeBtn != null) {
                            switchCodeBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnLabelTextSize);
                        }

                        // Integer scaling truncates: a 44 dp input at 390 over 450 gives 17160 /
                        // 450 = 38 dp.
                        int inputHeight = (ActivityUtil.px2dip(this, (int) getResources().getDimension(R.dimen.qcsdk_height_input))
                                * dlHeightDp) / portraitBaseHeight;

                        if (acctLayout != null) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) acctLayout.getLayoutParams();
                            params.height = ActivityUtil.dp2Pix(this, inputHeight);
                            acctLayout.setLayoutParams(params);
                        }
                        if (codeLayout != null) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) codeLayout.getLayoutParams();
                            params.height = ActivityUtil.dp2Pix(this, inputHeight);
                            codeLayout.setLayoutParams(params);
                        }
                    }

                    if (switchLoginLayout != null) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) switchLoginLayout.getLayoutParams();
                        layoutParams.bottomMargin = switchLoginMargin;
                        switchLoginLayout.setLayoutParams(layoutParams);
                    }
                    if (inputLayout != null) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) inputLayout.getLayoutParams();
                        layoutParams.topMargin = inputTopMarginPx;
                        inputLayout.setLayoutParams(layoutParams);
                    }
                    if (btnSubmit != null) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnSubmit.getLayoutParams();
                        layoutParams.topMargin = switchMarginPx;
                        btnSubmit.setLayoutParams(layoutParams);
                    }
                    // This overwrites the inputBtnLayout margin set earlier in the portrait
                    // branch.
                    if (inputBtnLayout != null) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) inputBtnLayout.getLayoutParams();
                        layoutParams.topMargin = loginMarginPx;
                        inputBtnLayout.setLayoutParams(layoutParams);
                    }
                    if (codeLayout != null) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) codeLayout.getLayoutParams();
                        layoutParams.topMargin = otherInputTopMargin;
                        codeLayout.setLayoutParams(layoutParams);
                    }
                }
            }
            // Top offset of loginLayoutTop in the switch layout: (scaled portraitY + 200 + 20 *
            // height / base) * height / 880. With portraitY 100 and 450 over 450 that is 320 * 450
            // / 880 = 163 dp.
            if (isSwitchLayout && loginLayoutTop != null) {
                int scaledY = portraitY * dlHeightDp / portraitBaseHeight;
                int dlgTopMargin = scaledY + 200 + (20 * dlHeightDp / portraitBaseHeight);
                dlgTopMargin *= dlHeightDp;
                dlgTopMargin /= 880;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loginLayoutTop.getLayoutParams();
                layoutParams.topMargin = ActivityUtil.dp2Pix(this, dlgTopMargin);
                loginLayoutTop.setLayoutParams(layoutParams);
            } else if (loginLayoutTop != null) {
                // Other layouts use (scaled portraitY + 242) * height / 880, which is 342 * 450 /
                // 880 = 174 dp for the same inputs.
                int dlgBtnMargin  = portraitY * dlHeightDp / portraitBaseHeight;
                dlgBtnMargin = dlgBtnMargin + 242;
                dlgBtnMargin *= dlHeightDp;
                dlgBtnMargin = dlgBtnMargin / 880;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loginLayoutTop.getLayoutParams();
                layoutParams.topMargin = ActivityUtil.dp2Pix(this, dlgBtnMargin);
                loginLayoutTop.setLayoutParams(layoutParams);
            }

        } else {
            // Landscape limits height instead of width: a 340 base and a 360 dp tall display give
            // 40800 / 340 = 120, then 120 * 360 / 750 = 57, so the height is at most 303 dp.
            int maxHeightDp = dispHeightDp - (68 * 600) / landscapeBaseHeight * dispHeightDp / 750;
            // Height is the base height, at least 340, capped by that limit. Width keeps a 5:3
            // ratio: 303 * 500 / 300 = 505 dp.
            int dlHeightDp = Math.max(340, landscapeBaseHeight);
            dlHeightDp = Math.min(dlHeightDp, maxHeightDp);
            int dlWidthDp = (dlHeightDp * 500) / 300;

            landscapeWidth = dlWidthDp;
            landscapeHeight = dlHeightDp;

            if (paramC != null) {
                paramC.width = ActivityUtil.dp2Pix(this, dlWidthDp);
                paramC.height = ActivityUtil.dp2Pix(this, dlHeightDp);
            }

            QCLog.d(logTag, "dlWidthDp: " + dlWidthDp);
            QCLog.d(logTag, "dlHeightDp: " + dlHeightDp);

            if(isSwitchLayout){
                if (loginLayoutTop != null) {
                    // 偏移量按对话框高度缩放，后续调整沿用缩放后的值
                    landscapeY = (landscapeY * dlHeightDp) / landscapeBaseHeight;
                    // The top margin is the scaled offset times height over 600: landscapeY 60 at
                    // 303 over 340 becomes 53, then 53 * 303 / 600 = 26 dp.
                    int dlgTopMargin  = landscapeY;
                    dlgTopMargin *= dlHeightDp;
                    dlgTopMargin /= 600;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loginLayoutTop.getLayoutParams();
                    layoutParams.topMargin = ActivityUtil.dp2Pix(this, dlgTopMargin);
                    // Side margins are fractions of the width, truncated: at 505 dp, 162.5/500
                    // gives 164 and 10.5/500 gives 10.
                    layoutParams.leftMargin = ActivityUtil.dp2Pix(this, (int) (dlWidthDp * 162.5 / 500.0));
                    layoutParams.rightMargin = ActivityUtil.dp2Pix(this, (int) (dlWidthDp * 10.5 / 500.0));
                    loginLayoutTop.setLayoutParams(layoutParams);
                }
                // In a shrunk switch layout, label size 30, title size 20, submit height 40 and
                // submit top margin 12 are all scaled by height over base; 303 over 340 gives
                // labels of about 26.7 dp and a 35.6 dp button.
                if (dlHeightDp < landscapeBaseHeight) {
                    TextView title = findViewById(R.id.title);
                    TextView currency = findViewById(R.id.currency_symbol);
                    TextView price = findViewById(R.id.price);
                    float currentHeight = dlHeightDp * 12;
                    float topMarginDp = currentHeight / landscapeBaseHeight;
                    ActivityUtil.dp2Pix(this, topMarginDp);

                    float btnLabelTextSize = (30 * dlHeightDp) / (float) landscapeBaseHeight;
                    float btnSubmitBottomMarginDp = (dlHeightDp * 20) / (float) landscapeBaseHeight;

                    if (currency != null) {
                        currency.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnLabelTextSize);
                    }
                    if (price != null) {
                        price.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnLabelTextSize);
                    }
                    if (title != null) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) title.getLayoutParams();
                        params.bottomMargin = 0;
                        title.setLayoutParams(params);
                        // The title takes the same 20-based size that is used for the submit
                        // bottom margin.
                        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnSubmitBottomMarginDp);
                    }
                    if (btnSubmit != null) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnSubmit.getLayoutParams();
                        params.topMargin = ActivityUtil.dp2Pix(this, topMarginDp);
                        params.bottomMargin = ActivityUtil.dp2Pix(this, btnSubmitBottomMarginDp);
                        params.height = ActivityUtil.dp2Pix(this, (dlHeightDp * 40) / (float) landscapeBaseHeight);
                        btnSubmit.setLayoutParams(params);
                    }
                    if (loginLayoutTop != null) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loginLayoutTop.getLayoutParams();
                        // This replaces the top margin set above with the already scaled
                        // landscapeY scaled again by height over base, without the /600 step: 53 *
                        // 303 / 340 = 47 dp in the example.
                        layoutParams.topMargin = ActivityUtil.dp2Pix(this, landscapeY * dlHeightDp / landscapeBaseHeight);
                        layoutParams.leftMargin = ActivityUtil.dp2Pix(this, (int) (162.5 * dlWidthDp / 500.0));
                        layoutParams.rightMargin = ActivityUtil.dp2Pix(this, (int) (dlWidthDp * 10.5 / 500.0));
                        loginLayoutTop.setLayoutParams(layoutParams);
                    }
                }
            }else{
                if (loginLayoutTop != null) {
                    // 偏移量按对话框高度缩放，后续调整沿用缩放后的值
                    landscapeY = (landscapeY * dlHeightDp) / landscapeBaseHeight;
                    int dlgTopMargin  = landscapeY;
                    dlgTopMargin *= dlHeightDp;
                    dlgTopMargin /= 600;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loginLayoutTop.getLayoutParams();
                    layoutParams.topMargin = ActivityUtil.dp2Pix(this, dlgTopMargin);
                    // Non-switch landscape layouts use wider side margins of 182.5/500 and
                    // 32.5/500 of the width, which is 184 and 32 dp at 505.
                    layoutParams.leftMargin = ActivityUtil.dp2Pix(this, (int) (dlWidthDp * 182.5 / 500.0));
                    layoutParams.rightMargin = ActivityUtil.dp2Pix(this, (int) (dlWidthDp * 32.5 / 500.0));
                    loginLayoutTop.setLayoutParams(layoutParams);
                }
                // Compact landscape repeats the switch scaling. It also gives the title a bottom
                // margin equal to the submit top margin and gives the three payment rows 10-based
                // top margins and 40-based heights.
                if (this.isCompactLayout) {
                    if (dlHeightDp < landscapeBaseHeight){
                        TextView title = findViewById(R.id.title);
                        TextView currency = findViewById(R.id.currency_symbol);
                        TextView price = findViewById(R.id.price);
                        float currentHeight = dlHeightDp * 12;
                        float topMarginDp = currentHeight / landscapeBaseHeight;
                        int topMarginPx = ActivityUtil.dp2Pix(this, topMarginDp);

                        float btnLabelTextSize = (30 * dlHeightDp) / (float) landscapeBaseHeight;
                        float btnSubmitBottomMarginDp = (dlHeightDp * 20) / (float) landscapeBaseHeight;

                        if (currency != null) {
                            currency.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnLabelTextSize);
                        }
                        if (price != null) {
                            price.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnLabelTextSize);
                        }
                        if (title != null) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) title.getLayoutParams();
                            params.bottomMargin = topMarginPx;
                            title.setLayoutParams(params);
                            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnSubmitBottomMarginDp);
                        }
                        LinearLayout layoutAlipay = findViewById(R.id.layout_pay_alipay);
                        if (layoutAlipay != null) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutAlipay.getLayoutParams();
                            params.topMargin = ActivityUtil.dp2Pix(this, (dlHeightDp * 10) / (float) landscapeBaseHeight);
                            params.height = ActivityUtil.dp2Pix(this, (dlHeightDp * 40) / (float) landscapeBaseHeight);
                            layoutAlipay.setLayoutParams(params);
                        }
                        LinearLayout layoutWeChat = findViewById(R.id.layout_pay_wechat);
                        if (layoutWeChat != null) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutWeChat.getLayoutParams();
                            params.topMargin = ActivityUtil.dp2Pix(this, (dlHeightDp * 10) / (float) landscapeBaseHeight);
                            params.height = ActivityUtil.dp2Pix(this, (dlHeightDp * 40) / (float) landscapeBaseHeight);
                            layoutWeChat.setLayoutParams(params);
                        }
                        LinearLayout layoutPcredit = findViewById(R.id.layout_pay_pcredit);
                        if (layoutPcredit != null) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutPcredit.getLayoutParams();
                            params.topMargin = ActivityUtil.dp2Pix(this, (dlHeightDp * 10) / (float) landscapeBaseHeight);
                            params.height = ActivityUtil.dp2Pix(this, (dlHeightDp * 40) / (float) landscapeBaseHeight);
                            layoutPcredit.setLayoutParams(params);
                        }
                        if (btnSubmit != null) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnSubmit.getLayoutParams();
                            params.topMargin = ActivityUtil.dp2Pix(this, topMarginDp);
                            params.bottomMargin = ActivityUtil.dp2Pix(this, btnSubmitBottomMarginDp);
                            params.height = ActivityUtil.dp2Pix(this, (dlHeightDp * 40) / (float) landscapeBaseHeight);
                            btnSubmit.setLayoutParams(params);
                        }
                        if (loginLayoutTop != null) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loginLayoutTop.getLayoutParams();
                            layoutParams.topMargin = ActivityUtil.dp2Pix(this, landscapeY * dlHeightDp / landscapeBaseHeight);
                            layoutParams.leftMargin = ActivityUtil.dp2Pix(this, (int) (dlWidthDp * 182.5 / 500.0));
                            layoutParams.rightMargin = ActivityUtil.dp2Pix(this, (int) (dlWidthDp * 32.5 / 500.0));
                            loginLayoutTop.setLayoutParams(layoutParams);
                        }
                    }
                } else if (isSwitchLoginMode) {
                    // Switch-login in landscape only rescales once the dialog is 280 dp or less.
                    // It then scales the switch button text and the account and code input heights
                    // by height over base.
                    if (dlHeightDp <= 280){
                        LinearLayout inputLayout = findViewById(R.id.acct_layout);
                        LinearLayout codeLayout = findViewById(R.id.layout_input_code);
                        float btnLabelTextSize = (float) (ActivityUtil.px2dip(this, (int) getResources().getDimension(R.dimen.qcsdk_text_size_title))
                                * dlHeightDp) / landscapeBaseHeight;
                        Button switchPwdBtn = findViewById(R.id.btn_switch_pwd_login);
                        Button switchCodeBtn = findViewById(R.id.btn_switch_code_login);
                        if (switchPwdBtn != null) {
                            switchPwdBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnLabelTextSize);
                        }
                        if (switchCodeBtn != null) {
                            switchCodeBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnLabelTextSize);
                        }

                        int inputHeight = (ActivityUtil.px2dip(this, (int) getResources().getDimension(R.dimen.qcsdk_height_input))
                                * dlHeightDp) / landscapeBaseHeight;

                        if (inputLayout != null) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inputLayout.getLayoutParams();
                            params.height = ActivityUtil.dp2Pix(this, inputHeight);
                            inputLayout.setLayoutParams(params);
                        }
                        if (codeLayout != null) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) codeLayout.getLayoutParams();
                            params.height = ActivityUtil.dp2Pix(this, inputHeight);
                            codeLayout.setLayoutParams(params);
                        }
                    }
                }
            }
            // Runs for every landscape layout: below 320 dp the row has no top margin; otherwise
            // the dimension is scaled by height over base.
            if (this.inputBtnLayout != null) {
                float inputBtnMargin = getResources().getDimension(R.dimen.qcsdk_margin_input_btn_vertical2);
                LinearLayout.LayoutParams inputBtnParams = (LinearLayout.LayoutParams) this.inputBtnLayout.getLayoutParams();
                if (dlHeightDp < 320) {
                    inputBtnParams.topMargin = 0;
                } else {
                    inputBtnParams.topMargin = (int) (inputBtnMargin * dlHeightDp / landscapeBaseHeight);
                }
                this.inputBtnLayout.setLayoutParams(inputBtnParams);
            }

        }
        if (centerField != null) {
            // Reapplies the edited params so the new width and height take effect.
            centerField.setLayoutParams(paramC);
        }

        // 客服入口显示控制
        if (bottomWidget != null) {

            // Shown only when it is enabled locally and the remote config turns service on; demo
            // packages then override this to always show it.
            bottomWidget.setVisibility(isBottomWidgetEnabled ? (ConfigManager.getInstance().getRemoteConfig().isService() ? View.VISIBLE : View.GONE) : View.GONE);
            if (GameIdValidator.isDemoPackage(getApplication().getPackageName())) {
                bottomWidget.setVisibility(View.VISIBLE);
            }

            // 根据横竖屏切换客服按钮颜色
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Text color follows the orientation-specific UI config value.
                bottomWidget.setTextColor(QCSdkUIConfigUtil.getQcSdkChartServiceColorLand());
            } else {
                bottomWidget.setTextColor(QCSdkUIConfigUtil.getQcSdkChartServiceColorPort());
            }
        }

        // When the remote config asks for image backgrounds, the logo view loads the remote image
        // for this orientation.
        if (ConfigManager.getInstance().getRemoteConfig().isConfigImageBg()) {
            loadLogoImage();
        }
    }

    /**
     * 读取启动Intent中的参数
     */
    protected void readIntentExtras(Intent intent) {
        // Any screen set up through here finishes with finishBaseActivity2 on back and skips the
        // cutout shift of the back button.
        this.isFinishOnBack = false;

        // A missing extra means the close icon and the non-back background rule.
        isBackState = intent.getBooleanExtra("isBackState", false);
    }

    /**
     * Scrolls the whole decor view up so that view stays above the soft keyboard, with dp + 25 dp
     * of extra space. Any earlier listener is removed first, so only one is active at a time; an
     * exception during setup is swallowed.
     */
    protected void setupKeyboardScroll(final View view, final int dp) {
        try {
            removeKeyboardScroll();
            globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // 计算出可见屏幕的高度
                    Rect rect = new Rect();
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                    // 获得屏幕整体的高度
                    int displayHeight = getWindow().getDecorView().getHeight();
                    // 获得键盘高度
                    int keyboardHeight = displayHeight - rect.bottom - (displayHeight - view.getBottom());
                    // The formula reduces to view.getBottom() - rect.bottom. With the visible
                    // frame ending at 1200 px and the view ending at 1500 px it is 300, and the
                    // decor scrolls by 300 px plus the dp margin; zero or negative resets the
                    // scroll.
                    if (keyboardHeight > 0) {
                        getWindow().getDecorView().scrollTo(0, keyboardHeight + ActivityUtil.dp2Pix(QCBaseActivity.this, dp + 25));
                    } else {
                        getWindow().getDecorView().scrollTo(0, 0);
                    }
                }
            };
            getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Context context = newBase;
        // createConfigurationContext needs API 17. Older devices keep the system font scale here,
        // but getResources still resets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            context = createContextWithFontScale(newBase, 1f);
        }
        super.attachBaseContext(context);
    }

    /**
     * Call after setContentView; an id absent from the current layout leaves its field null.
     */
    protected void initViews() {
        layoutAll = findViewById(R.id.layout_all);
        centerField = findViewById(R.id.center_field);
        loginLayoutTop = findViewById(R.id.login_layout_top);
        dialogBackImage = findViewById(R.id.dialog_img_back);
        bottomWidget = findViewById(R.id.btmWidget);
        titleView = findViewById(R.id.title);
        dialogLogoImage = findViewById(R.id.dialog_logo_img);

    }

    protected void removeKeyboardScroll() {
        try {
            // removeOnGlobalLayoutListener exists from API 16; the field still holds the listener
            // afterwards.
            if (globalLayoutListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the logo view and loads the orientation's remote background URL with Glide. A
     * placeholder shape shows while loading, and on error the configured background drawable for
     * that orientation is shown. Without the logo view nothing happens.
     */
    protected void loadLogoImage() {
        if (this.dialogLogoImage != null) {
            dialogLogoImage.setVisibility(View.VISIBLE);

            RequestOptions requestOptions;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                requestOptions = new RequestOptions()
                        .placeholder(R.drawable.qcsdk_shape_msg_dialog_bg)
                        .error(QCSdkUIConfigUtil.getQcSdkBGImgDrawableLand());
                Glide.with(this).load(ConfigManager.getInstance().getRemoteConfig().getImageBgLandUrl()).apply(requestOptions).into(dialogLogoImage);
            } else {
                requestOptions = new RequestOptions()
                        .placeholder(R.drawable.qcsdk_shape_msg_dialog_bg)
                        .error(QCSdkUIConfigUtil.getQcSdkBGImgDrawablePort());
                Glide.with(this).load(ConfigManager.getInstance().getRemoteConfig().getImageBgPortUrl()).apply(requestOptions).into(dialogLogoImage);
            }
        }
    }

    /**
     * 更新背景
     */
    protected void updateWindowBackground() {
        try {
            // Starts from the packaged transparent color. Only a back-state screen reached from
            // another QCBaseActivity or from one of the three named login activities keeps it;
            // every other case uses the configured dialog color.
            int color = ActivityUtil.getColor(this, "qc_bg_transparent");
            // 更新背景颜色

            if (isBackState) {

                boolean fromGenLogin = ActivityUtil.getPreActivty() != null && ActivityUtil.getPreActivty().getClass().getName().equals(
                        "com.cmic.gen.sdk.view.GenLoginAuthActivity");
                boolean fromCtLoginLogin = ActivityUtil.getPreActivty() != null && ActivityUtil.getPreActivty().getClass().getName().equals(
                        "cn.jiguang.verifysdk.CtLoginActivity");
                boolean fromQuicklogin = ActivityUtil.getPreActivty() != null && ActivityUtil.getPreActivty().getClass().getName().equals(
                        "com.privirix.qcsdk.activity.QuickLoginAuthActivity");

                // A null previous activity also gets the dialog color.
                if (ActivityUtil.getPreActivty() == null || (!(ActivityUtil.getPreActivty() instanceof QCBaseActivity) && !fromGenLogin && !fromCtLoginLogin && !fromQuicklogin)) {
                    color = QCSdkUIConfigUtil.getQcSdkDialogBGColor();
                }
            } else {
                color = QCSdkUIConfigUtil.getQcSdkDialogBGColor();
            }

            Window window = getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(color));
            }

        } catch (Exception e) {
            // Failures are only logged, leaving the previous background in place.
            e.printStackTrace();
        }
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();

        // A font scale other than 1 is replaced through updateConfiguration by a default
        // Configuration whose font scale is 1, so later calls see 1 and skip this. It runs
        // whenever resources are read, including many times in layoutDialogWithSize.
        if (resources.getConfiguration().fontScale != 1) {
            Configuration config = new Configuration();
            config.setToDefaults();
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
        return resources;
    }

    public void onClickBackButton(View v) {
        // Clearing the saved orientation makes the next onCreate follow the game activity's
        // orientation instead.
        LocalPrefs.getInstance().putString("last_screen_status_save", "");
        // readIntentExtras clears isFinishOnBack, so such screens use the second finish helper.
        if (isFinishOnBack) {
            ActivityUtil.finishBaseActivity(this);
        } else {
            ActivityUtil.finishBaseActivity2(this);
        }
    }

    public void onClickBlank(View v) {
        // 关闭软键盘并进入沉浸模式
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); // 得到InputMethodManager的实例
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // Hides the keyboard for the tapped view's window, then restores full-screen mode.
        ActivityUtil.fullScreenMode(this);
    }

    public void onClickQCServiceButton(View v) {
        // Repeated taps within the throttle are ignored.
        if (ActivityUtil.isFastClick(4)) {
            return;
        }

        // Stores the orientation as text, "1" for portrait and "2" for landscape, so onCreate can
        // restore it when the next SDK screen is created.
        LocalPrefs.getInstance().putString("last_screen_status_save",String.valueOf(getResources().getConfiguration().orientation));

        QCPlatformEx.getInstance().openServiceChat(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if (newConfig.fontScale != 1) {
            getResources();// 防止改变系统字体大小的同时改变应用字体大小
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation hint from the service button; it is empty after a back click or after a
        // previous restore.
        String toOrient = LocalPrefs.getInstance().getString("last_screen_status_save");
        // Activity supplied by TaskDispatcher, used here only for its requested orientation.
        Activity gameActivity = TaskDispatcher.getInstance().getFallbackActivity();
        if(gameActivity != null){
            QCLog.i(logTag,"currGameActivity\uff1a "+gameActivity.getRequestedOrientation());
        }

        // Orientation is only forced above API 26.
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.O ){
            if (!TextUtils.isEmpty(toOrient)) {
                // "1" means portrait and any other non-empty value means landscape. The value is
                // cleared so that it applies once.
                setRequestedOrientation("1".equals(toOrient)? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                LocalPrefs.getInstance().putString("last_screen_status_save", "");
            } else {
                // Copies the fallback activity's requested orientation when it is above
                // UNSPECIFIED (-1), for example SCREEN_ORIENTATION_LANDSCAPE, which is 0;
                // otherwise the orientation is left unspecified.
                setRequestedOrientation(gameActivity != null && gameActivity.getRequestedOrientation() > ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED ? gameActivity.getRequestedOrientation() : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }

        // Initialises the shared context holder the first time any SDK screen is created.
        if (CtxUtil.getAppContext() == null) {
            CtxUtil.init(this);
        }

        // Clearing FLAG_SECURE allows this window to appear in screenshots and in the recents
        // preview.
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_SECURE );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the keyboard listener so it does not outlive the activity.
        removeKeyboardScroll();
        ActivityUtil.closeDialog(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 忽略硬件返回按键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // super.onKeyDown is skipped for the back key, so the default back handling it starts
            // never begins; leaving goes through onClickBackButton.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        QCLog.d(logTag,"onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Full-screen mode, cutout placement and the background are reapplied on every resume; the
        // cutout setup needs API 28.
        ActivityUtil.fullScreenMode(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setupDisplayCutout();
        }
        updateWindowBackground();
    }
}
