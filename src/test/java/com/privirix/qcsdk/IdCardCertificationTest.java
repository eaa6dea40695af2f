/*
 * Checks manual ID-card certification, reached from the real-name screen that holds up the login
 * of an account without a real name. The first test fills name and number, follows the screen's
 * link, uploads two picked photos and submits; it expects "0 {}" on callback 27 and the name,
 * number and both photo addresses in the server's application record. The second test is refused
 * three times. The third refusal changes the dialog's button so that it opens the manual screen
 * carrying the last name and number. The same number is refused there on 27, and once the session
 * ends on the server, a photo upload fails and the application gets the expired-login dialog and a
 * logout on callback 3. pickPhoto stands in for the gallery, including the permission prompt, and
 * clickLink taps the link.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.privirix.qcsdk.activity.ArtificialCertificationDialogActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RealNameDialogActivity;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import static com.privirix.qcsdk.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Manual ID-card certification from the real-name screen: two photos picked and uploaded,
 * then the application (callback 27).
 */
@RunWith(SdkTestRunner.class)
public class IdCardCertificationTest {
    /**
     * The number typed on the real-name screen and later checked in the server's application
     * record.
     */
    private static final String ID_NUMBER = "110101199003076632";

    @Before
    public void setUp() {
        // Runs before each test, like the setUp of the change-password tests.
        forgetClicks();
    }

    /** An account without real name logs in; its login waits on the real-name screen. */
    private RealNameDialogActivity realNameScreen(Sdk.Results results, String phone) {
        Sdk.server().addAccount(phone, "Secret_123");
        heartSwitch(1);
        Activity game = initLoggedOut(results);
        passwordLogin(game, phone, "Secret_123");
        // The login does not finish; it waits on this screen, which open returns.
        return open(RealNameDialogActivity.class);
    }

    /** Picks a photo for slot 1 or 2 as the gallery would answer: a small image behind a content Uri. */
    private static void pickPhoto(ArtificialCertificationDialogActivity screen, int slot) {
        // Slot 1 taps img1 and slot 2 taps img2; the tapped view starts either a permission
        // request or the gallery picker.
        screen.findViewById(slot == 1 ? R.id.img1 : R.id.img2).performClick();
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // The first pick may ask for photo access instead of opening the gallery. The granted
        // result is fed back to the screen, and only then is the picker started.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(picker.intent.getAction())) {
            // the player allows access to the photos
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            picker = shadow.getNextStartedActivityForResult();
        }
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());

        // A 32 by 20 PNG in memory serves as the picked photo's content.
        Bitmap bitmap = Bitmap.createBitmap(32, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The Uri ends in 41 or 42, so each slot gets its own registered stream.
        Uri photo = Uri.parse("content://media/external/images/media/" + (40 + slot));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
        // Answering the picker with the Uri is what makes the screen read the image and start the
        // upload.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
    }

    private static void clickLink(RealNameDialogActivity screen) {
        TextView desc = screen.findViewById(R.id.desc_tv);
        Spanned text = (Spanned) desc.getText();
        // The first clickable span in the description text is the link to manual certification.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(desc);
    }

    @Test
    public void aManualApplicationWithTwoPhotosIsSubmitted() {
        Sdk.Results results = new Sdk.Results();
        String phone = "13800000410";
        RealNameDialogActivity realName = realNameScreen(results, phone);

        // the link needs both fields
        type(realName, R.id.input_name, "张三");
        // With the ID number still empty the link only shows a toast and starts no screen.
        assertEquals(realName.getString(R.string.qc_sdk_real_name_input_info), toastOf(() -> clickLink(realName)));
        assertNull(Sdk.nextStarted());

        type(realName, R.id.input_id_card, ID_NUMBER);
        clickLink(realName);
        ArtificialCertificationDialogActivity screen = open(ArtificialCertificationDialogActivity.class);
        View preview1 = screen.findViewById(R.id.img10);
        View preview2 = screen.findViewById(R.id.img20);
        View progress = screen.findViewById(R.id.progress_bar);
        assertEquals(View.GONE, preview1.getVisibility());

        pickPhoto(screen, 1);
        // An upload counts as done when the progress bar is gone and the slot's preview is shown.
        Sdk.await("photo 1 uploaded", () -> progress.getVisibility() == View.GONE && preview1.isShown());
        pickPhoto(screen, 2);
        Sdk.await("photo 2 uploaded", () -> progress.getVisibility() == View.GONE && preview2.isShown());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imgDel2).getVisibility());

        screen.findViewById(R.id.btn_submit).performClick();
        AlertDialog sent = nextDialog(null);
        assertEquals("提交成功，请等待人工审核", message(sent));
        press(sent, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0 {}", results.await(27));
        assertTrue(screen.isFinishing());
        // the closed screen is let go: its views, photos included, are no longer held
        destroyFinished();
        assertNull(ReflectionHelpers.getStaticField(ArtificialCertificationDialogActivity.class, "previewImageView1"));

        // The server keeps the application under id_card_apply, with the typed name and number and
        // an address for each uploaded photo.
        Map<?, ?> applied = (Map<?, ?>) Sdk.server().account(phone).get("id_card_apply");
        assertEquals("张三", applied.get("id_card_name"));
        assertEquals(ID_NUMBER, applied.get("id_card"));
        assertTrue(String.valueOf(applied.get("photo_1")).contains("/standin/photo/"));
        assertTrue(String.valueOf(applied.get("photo_2")).contains("/standin/photo/"));
    }

    @Test
    public void theThirdRefusedRealNameOffersManualCertificationWhichReportsRefusalsOn27() {
        Sdk.Results results = new Sdk.Results();
        RealNameDialogActivity realName = realNameScreen(results, "13800000411");
        String refusal = "身份证号码不正确";
        AlertDialog shown = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            type(realName, R.id.input_name, "李四");
            // The last digit is attempt + 2, so the numbers end in 3, 4 and 5. The third,
            // "110101199003076635", is the one passed on to the manual screen.
            type(realName, R.id.input_id_card, "11010119900307663" + (attempt + 2));
            pause();
            realName.findViewById(R.id.btn_submit).performClick();
            // Each pass waits for a dialog newer than the one from the previous attempt.
            shown = nextDialog(shown);
            String button = shown.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString();
            if (attempt < 3) {
                assertEquals(refusal, message(shown));
                assertEquals(realName.getString(R.string.qc_sdk_ok), button);
            } else {
                // Only the third refusal adds the tip to the server's message and labels the
                // button as going to manual certification.
                assertEquals(refusal + realName.getString(R.string.qc_sdk_real_name_error_input_tip), message(shown));
                assertEquals(realName.getString(R.string.qc_sdk_go_artificial_certification), button);
            }
            // Clearing the results makes await(10) return this attempt's "-2 {}" and not an
            // earlier one.
            results.all.clear();
            press(shown, DialogInterface.BUTTON_POSITIVE);
            assertEquals("-2 {}", results.await(10));
        }
        Intent opened = Sdk.nextStarted();
        assertEquals(ArtificialCertificationDialogActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("李四", opened.getStringExtra("name"));
        assertEquals("110101199003076635", opened.getStringExtra("idCard"));

        // the same rejected number, applied for by hand: refused, reported on 27
        ArtificialCertificationDialogActivity screen =
                Robolectric.buildActivity(ArtificialCertificationDialogActivity.class, opened).setup().get();
        // No photos are picked; the server refuses the number itself, with the same message as on
        // the real-name screen.
        screen.findViewById(R.id.btn_submit).performClick();
        AlertDialog refused = nextDialog(shown);
        assertEquals(refusal, message(refused));
        press(refused, DialogInterface.BUTTON_POSITIVE);
        assertEquals("-2 {}", results.await(27));

        // the session ends on the server: a photo upload fails and empties its slot, the
        // application is refused with 401 and the player logged out
        QCPlatformEx.getInstance().submitPlayerEvent(screen, "logout", null);
        Sdk.await("session ended", () -> Sdk.server().playerEvents().contains("logout"));
        View progress = screen.findViewById(R.id.progress_bar);
        // The failed upload shows the expired-login toast, hides the progress bar and the preview,
        // and shows the empty slot img1 again.
        assertEquals("登录已失效，请重新登录", toastOf(() -> pickPhoto(screen, 1)));
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.img10).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img1).getVisibility());

        results.all.clear();
        pause();
        screen.findViewById(R.id.btn_submit).performClick();
        AlertDialog expired = nextDialog(refused);
        assertEquals("登录已失效，请重新登录", message(expired));
        press(expired, DialogInterface.BUTTON_POSITIVE);
        // Closing the expired-login dialog reports "-2 {}" on 27 and "0 {}" on 3, then the session
        // type drops to 0.
        assertEquals("-2 {}", results.await(27));
        assertEquals("0 {}", results.await(3));
        Sdk.await("logged out", () -> UserSession.getInstance().getType() == 0);
    }
}
