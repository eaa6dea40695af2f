/*
 * Runs SDK init against a server whose config reply fails in several ways, and checks the dialog
 * for each case. A 404 reply, a page that is not JSON and a config that fails to parse each show
 * their own dialog, and its positive button fetches again until a good config gives callback 1 "0
 * " and status 2. The settings button of the network-error dialog fails init with -2, after which
 * only the next initSdk call repeats -2. A config missing a required key is refused, and its OK
 * fails init. Each test changes shared server fields or ServerUrls and restores them in finally.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The config fetch of init (ConfigManager, ConfigCallback and its runnables) when the server errs,
 * and the init states that follow a failed init.
 */
@RunWith(SdkTestRunner.class)
public class ConfigFaultTest {

    @Test
    public void configErrorsShowTheirDialogAndEachRetryFetchesAgainUntilInitSucceeds() {
        // The game id, config URL and game config are saved so the finally block can put them back
        // for later tests.
        StandInServer server = Sdk.server();
        String configUrl = ServerUrls.configUrl;
        String gameConfig = server.gameConfig;
        Sdk.Results results = new Sdk.Results();
        try {
            // An error reply (code 404): its message is shown, OK fetches again.
            server.gameId = 9999;
            start(results);
            AlertDialog dialog = Steps.awaitDialog("游戏不存在");
            // While an error dialog is open, init has not reported on callback 1.
            assertNull(results.last(1));

            // A reply that is not JSON: the data-illegal tip, OK fetches again.
            server.gameId = 1001;
            ServerUrls.configUrl = server.baseUrl() + "/standin/page/config";
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            dialog = Steps.awaitDialog(string(R.string.qc_sdk_login_server_data_illegal));
            // A reply that is not JSON leaves the remote config status at -1.
            assertEquals(-1, ConfigManager.getInstance().getRemoteConfig().getStatus());

            // No good reply from any of the three hosts: the network-error dialog, retry fetches again.
            ServerUrls.configUrl = configUrl;
            server.gameConfig = "not json";
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            dialog = Steps.awaitDialog(string(R.string.qc_sdk_network_error));
            assertEquals(string(R.string.qc_sdk_retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals(-1, ConfigManager.getInstance().getRemoteConfig().getStatus());
            assertNull(results.last(1));

            // With the good config back, one more retry is enough: init reports "0 " and the
            // status becomes 2.
            server.gameConfig = gameConfig;
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("0 ", results.await(1));
            assertEquals(2, ConfigManager.getInstance().getRemoteConfig().getStatus());
        } finally {
            // The game id is reset to 1001, the value the test itself sets for the later fetches.
            server.gameId = 1001;
            ServerUrls.configUrl = configUrl;
            server.gameConfig = gameConfig;
        }
    }

    @Test
    public void aNetworkErrorLeftForTheSettingsFailsInitWhichReportsOnceMoreThenStaysSilent() {
        StandInServer server = Sdk.server();
        String gameConfig = server.gameConfig;
        Sdk.Results results = new Sdk.Results();
        try {
            server.gameConfig = "not json";
            Activity game = start(results);
            AlertDialog dialog = Steps.awaitDialog(string(R.string.qc_sdk_network_error));
            // The config is fixed before the negative button is pressed, so the -2 comes from the
            // button itself and not from another failed fetch.
            server.gameConfig = gameConfig;
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals("-2 ", results.await(1));
            // The same button also starts the system settings screen.
            Intent settings = shadowOf(game).getNextStartedActivity();
            assertEquals(Settings.ACTION_SETTINGS, settings.getAction());

            // The first initSdk after the failure reports -2 once more; later ones stay silent.
            QCPlatform.getInstance().initSdk(game, InitSdkTest.PARAMS, results);
            QCPlatform.getInstance().initSdk(game, InitSdkTest.PARAMS, results);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Two entries "1 -2": the one from the failed init plus one from the first initSdk
            // call here; the second call adds none. The init state ends at 3.
            assertEquals(2, Steps.count(results, "1 -2"));
            assertEquals(3, QCPlatformEx.getInstance().initState);
        } finally {
            server.gameConfig = gameConfig;
        }
    }

    @Test
    public void aConfigWithoutARequiredKeyIsRefusedAndFailsInit() {
        StandInServer server = Sdk.server();
        String gameConfig = server.gameConfig;
        Sdk.Results results = new Sdk.Results();
        try {
            // Only the "is_guest":true entry and its comma are removed, so the reply is still
            // valid JSON missing one key.
            server.gameConfig = gameConfig.replace("\"is_guest\":true,", "");
            start(results);
            AlertDialog dialog = Steps.awaitDialog(string(R.string.qc_sdk_login_server_data_illegal));
            // Unlike the non-JSON page in the first test, OK on this dialog does not fetch again;
            // it fails init with -2.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("-2 ", results.await(1));
            assertEquals(-1, ConfigManager.getInstance().getRemoteConfig().getStatus());
        } finally {
            server.gameConfig = gameConfig;
        }
    }

    /** A fresh init as the game starts it, welcome dialog agreed. */
    private static Activity start(Sdk.Results results) {
        // resetState lets initSdk run from the start even after earlier tests have inited; the
        // positive button of the first dialog is the welcome agreement.
        QCPlatformEx.getInstance().resetState();
        Activity game = Sdk.gameActivity();
        QCPlatform.getInstance().initSdk(game, InitSdkTest.PARAMS, results);
        Steps.nextDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return game;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
