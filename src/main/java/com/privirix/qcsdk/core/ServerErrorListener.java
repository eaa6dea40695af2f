package com.privirix.qcsdk.core;

import com.privirix.android.channel.util.CtxUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs when the server-error dialog of the Alipay precharge closes; posts {"status":"0"} to
 * the pay-result callback on the UI thread.
 */
class ServerErrorListener implements Runnable {
    final PreorderCallback callback;

    ServerErrorListener(PreorderCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (callback.stringCallback != null) {
                        JSONObject result = new JSONObject();
                        result.put("status", "0");
                        callback.stringCallback.execute(result.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
