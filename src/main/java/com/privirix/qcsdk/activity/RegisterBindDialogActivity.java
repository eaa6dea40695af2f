package com.privirix.qcsdk.activity;

import android.os.Bundle;

/**
 * Account binding: RegisterDialogActivity in bind mode. Its starters (bindAccount, the forced bind
 * after a guest login, the guest play-time notification) pass only isBackState/forceBind or no
 * extras at all, so mode 1 is set here before RegisterDialogActivity reads it.
 */
public class RegisterBindDialogActivity extends RegisterDialogActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        getIntent().putExtra("mode", 1);
        super.onCreate(bundle);
    }
}
