/*
 * Exercises the privacy check and the game-id rule through the public platform entry points, under
 * the SDK's own test runner. The first test has a call with a null activity refused, then shows
 * the welcome dialog, accepts it, and expects "0 {}" under key 25 followed by an activation
 * recorded by the test server. The second test swaps the activity's application and the static
 * GameConfig properties by reflection to build each id/package pair. It restores both in a finally
 * block so an assertion failure leaves neither change in place. Refusals are recognised by
 * assertRefused, which matches the IllegalArgumentException message.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;
import com.privirix.qcsdk.util.GameConfig;
import com.privirix.qcsdk.util.GameIdValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(SdkTestRunner.class)
public class PrivacyCheckTest {

    @Test
    public void agreeingToTheWelcomeDialogPassesThePrivacyCheckAndReportsActivation() {
        Activity game = Sdk.gameActivity();
        Sdk.Results results = new Sdk.Results();
        // A call without an activity is refused before anything starts.
        assertRefused("activity", () -> QCPlatform.getInstance().checkPrivacy(null, "{}", results));
        // Idling the main looper runs anything the refused call might have posted, so a null
        // latest dialog proves no dialog was queued.
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());

        QCPlatform.getInstance().checkPrivacy(game, "{}", results);
        // The dialog may appear after a delay, so the test polls for it instead of reading it at
        // once.
        Sdk.await("welcome dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing is reported under key 25 until the player answers the dialog.
        assertNull(results.last(25));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("0 {}", results.await(25));
        Sdk.await("activation", () -> !Sdk.server().activations().isEmpty());
        // The full list holds exactly one entry, so agreeing reports once and the activation adds
        // no further result.
        assertEquals("[25 0 {}]", results.all.toString());
    }

    @Test
    public void theKGameIdMustFitThePackage() {
        Activity game = Sdk.gameActivity();
        Sdk.Results results = new Sdk.Results();
        Application app = game.getApplication();
        Application demo = new Application() {
            @Override
            public String getPackageName() {
                return "com.privirix.qcsdkdemo.unity";
            }
        };
        // GameConfig is initialised first so its static properties field holds the loaded config;
        // that object is kept in loaded and put back in finally.
        GameConfig.init(game);
        Object loaded = ReflectionHelpers.getStaticField(GameConfig.class, "properties");
        Properties ids = new Properties();
        try {
            // kGameId 1001 (assets/qcsdk.properties) in the game's own package: accepted.
            GameIdValidator.checkGameId(game, "{}", "initSdk");
            // A demo package must use id 1.
            ReflectionHelpers.setField(game, "mApplication", demo);
            // With the demo application installed, the package reads as the demo one while the
            // loaded id is still 1001, so initSdk throws.
            assertRefused("kGameId", () -> QCPlatform.getInstance().initSdk(game, "{}", results));
            // An empty Properties replaces the loaded one so kGameId can be set directly; the same
            // instance is edited below, so it must stay installed.
            ReflectionHelpers.setStaticField(GameConfig.class, "properties", ids);
            ids.setProperty("kGameId", "1");
            GameIdValidator.checkGameId(game, "{}", "initSdk");
            // Id 1 anywhere else, or no id at all: refused.
            ReflectionHelpers.setField(game, "mApplication", app);
            // With the game's own package back, id 1 is refused here through checkPrivacy, so both
            // entry points apply the rule.
            assertRefused("kGameId", () -> QCPlatform.getInstance().checkPrivacy(game, "{}", results));
            ids.setProperty("kGameId", "");
            assertRefused("kGameId", () -> QCPlatform.getInstance().initSdk(game, "{}", results));
        } finally {
            // Restored even when an assertion fails, so the demo application and the edited
            // properties do not outlive this test.
            ReflectionHelpers.setField(game, "mApplication", app);
            ReflectionHelpers.setStaticField(GameConfig.class, "properties", loaded);
        }
        ShadowLooper.idleMainLooper();
        // None of the refused calls got far enough to report a result.
        assertTrue(results.all.isEmpty());
    }

    /**
     * Passes only if the call throws IllegalArgumentException whose message contains "The <what>
     * used in the "; a normal return fails the test, and any other exception propagates unchanged.
     */
    private static void assertRefused(String what, Runnable call) {
        try {
            call.run();
            fail("not refused: " + what);
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("The " + what + " used in the "));
        }
    }
}
