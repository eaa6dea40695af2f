package com.privirix.qcsdk.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Button of the server-supplied precharge error dialog. Like WechatPayDelegate's dialogs, it gives
 * the string callback status "0"; jsonCallback has already received null.
 */
class ButtonListener implements Runnable {
    final AlipayDialogTask owner;

    ButtonListener(AlipayDialogTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            if (owner.owner.stringCallback != null) {
                JSONObject result = new JSONObject();
                result.put("status", "0");
                owner.owner.stringCallback.execute(result.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
