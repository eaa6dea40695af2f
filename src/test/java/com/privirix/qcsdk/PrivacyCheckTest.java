package com.privirix.qcsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(SdkTestRunner.class)
public class PrivacyCheckTest {

    @Test
    public void agreeingToTheWelcomeDialogPassesThePrivacyCheckAndReportsActivation() {
        Activity game = Sdk.gameActivity();
        Sdk.Results results = new Sdk.Results();
        QCPlatform.getInstance().checkPrivacy(game, "{}", results);
        Sdk.await("welcome dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(results.last(25));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("0 {}", results.await(25));
        Sdk.await("activation", () -> !Sdk.server().activations().isEmpty());
    }
}
