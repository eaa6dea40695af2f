/*
 * The dialog is built in onCreateDialog from an inflated layout and two buttons. Only the positive
 * button reaches onAgree, which reads the activity and arguments before it dismisses the dialog
 * and forwards the Intent.
 */
package com.privirix.qcsdk.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.util.LocalPrefs;
import com.privirix.qcsdk.util.QCLog;

/**
 * 隐私协议弹窗：显示用户协议、隐私政策等链接（ProtocolView 读取 ConfigManager 保存的地址）。
 * Arguments: checkOnly, params (optional), isInit. Agreeing stores welcome_agree_need_show and hands
 * the result to QCPlatformEx.onActivityResult as request 10010; disagreeing only closes the dialog,
 * so the privacy check stays in progress.
 */
public class WelcomeFragmentDialog extends DialogFragment {

    private static final String TAG = "WelcomeFragmentDialog";

    /**
     * Returns a fragment with no arguments; without setArguments, onAgree falls back to defaults.
     */
    public static WelcomeFragmentDialog newInstance() {
        return new WelcomeFragmentDialog();
    }

    /**
     * A thin wrapper over DialogFragment.show, which commits the fragment transaction; the dialog
     * itself is created later in onCreateDialog.
     */
    public void showDialog(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The choice must be made with a button.
        setCancelable(false);
        // Inflated with no parent, so the layout parameters of the layout's root are not applied;
        // AlertDialog places the view as its content.
        View content = getActivity().getLayoutInflater().inflate(R.layout.qcsdk_fragment_welcome, null);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.qc_sdk_welcome_title)
                .setView(content)
                .setPositiveButton(R.string.qc_sdk_privacy_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onAgree();
                    }
                })
                .setNegativeButton(R.string.qc_sdk_disagree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        QCLog.i(TAG, "privacy agreement declined");
                        dismissAllowingStateLoss();
                    }
                })
                .create();
    }

    private void onAgree() {
        // Read before dismissing, while the fragment is still attached.
        Activity activity = getActivity();
        // Without arguments an empty Bundle is used, so params becomes null and both flags become
        // false.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();

        // 已同意：之后不再弹出
        LocalPrefs.getInstance().putString("welcome_agree_need_show", "1");

        Intent intent = new Intent();
        intent.putExtra("welcome_agree_privacy", true);
        intent.putExtra("params", args.getString("params"));
        intent.putExtra("isInit", args.getBoolean("isInit", false));
        // The argument key checkOnly is passed on under the extra name mCheckOnly.
        intent.putExtra("mCheckOnly", args.getBoolean("checkOnly", false));

        // Allows state loss, so closing after the activity has saved its state does not throw.
        dismissAllowingStateLoss();
        QCPlatformEx.getInstance().onActivityResult(activity, 10010, Activity.RESULT_OK, intent);
    }
}
