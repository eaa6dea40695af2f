/*
 * Action of the server-error message dialog. It carries the response code and the code/message
 * body, and it posts ServerErrorDispatch to the UI thread, which reads these fields.
 */
package com.privirix.qcsdk.core;

import com.privirix.android.channel.util.CtxUtil;

import org.json.JSONObject;

class ServerErrorRunnable implements Runnable {
    final PwdLoginCallback callback;
    final int code;
    final JSONObject body;

    ServerErrorRunnable(PwdLoginCallback callback, int code, JSONObject body) {
        this.callback = callback;
        this.code = code;
        this.body = body;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new ServerErrorDispatch(this));
    }
}
