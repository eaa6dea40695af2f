/*
 * Tests share initialisation, the platform's dispatch checks, and its storage-permission gate.
 * Init is run through MainApplication.Init after ShareTesting.freshStart clears the one-time
 * guard. The test checks the registered plugins, the media observers, and each plugin's set-up.
 * Dispatch errors are read back from the latest toast and the started intents. The permission test
 * follows a held share through a denial, the settings page, and a later grant that replays it.
 */
package com.privirix.qcsdk.share;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.kwai.opensdk.sdk.model.base.BaseResp;
import com.kwai.opensdk.sdk.openapi.KwaiOpenAPI;
import com.privirix.qcsdk.share.data.BaseShareInfo;
import com.privirix.qcsdk.share.data.KuaishouShareInfo;
import com.privirix.qcsdk.share.data.QQShareInfo;
import com.privirix.qcsdk.share.data.WXShareInfo;
import com.privirix.qcsdk.share.data.WeiboShareInfo;
import com.privirix.qcsdk.share.data.XhsShareInfo;
import com.privirix.qcsdk.share.misc.QCShareCallback;
import com.privirix.qcsdk.share.plugin.XhsShareDelegate;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;
import com.unity3d.player.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.TreeSet;

import static com.privirix.qcsdk.share.ShareTesting.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share init and the platform's dispatch rules and permission gate. */
@RunWith(SdkTestRunner.class)
public class ShareInitTest {
    /**
     * Requested and reported together, as the platform's gate expects.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void initRegistersThePluginsAndStartsTheScreenshotObservers() {
        Activity game = Sdk.gameActivity();
        // Clears the one-time init guard left by earlier tests in the same JVM.
        ShareTesting.freshStart();
        MainApplication.Init();
        // Part of init is posted to the main looper and has to run before the checks.
        ShadowLooper.idleMainLooper();

        QCSharePlatform platform = QCSharePlatform.getInstance();
        // Sorted sets make the comparison independent of the map's order.
        assertEquals(new TreeSet<>(Arrays.asList("KUAISHOU", "WEB", "XHS")),
                new TreeSet<>(platform.getImplList().keySet()));
        ShadowContentResolver resolver = shadowOf(game.getContentResolver());
        // One observer per images and video collection, internal and external. A second
        // registration would show up as a count of 2.
        for (Uri uri : new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.INTERNAL_CONTENT_URI}) {
            assertEquals(uri.toString(), 1, resolver.getContentObservers(uri).size());
        }
        // each plugin was initialised: Kuaishou listens for the app's answers, Weibo's API asks
        // whether the app is there, Xiaohongshu holds the game's callback
        assertTrue(KwaiOpenAPI.deliverResponse(new BaseResp(null)));
        WeiboShareInfo weibo = new WeiboShareInfo();
        weibo.setImagePaths(new String[]{"a.png"});
        platform.shareMultiImage(game, weibo);
        // The "not installed" toast shows Weibo's API was set up and asked about the app.
        assertEquals("未安装微博", toast());
        QCShareCallback gameCallback = XhsShareDelegate.getInstance().getCallback();
        assertNotNull(gameCallback);
        // The callback came from MainApplication.Init, so it is not a test Recorder.
        assertFalse(gameCallback instanceof ShareTesting.Recorder);

        // a second init does not initialise the plugins again
        platform.initShareSDK(game, new ShareTesting.Recorder());
        ShadowLooper.idleMainLooper();
        assertSame(gameCallback, XhsShareDelegate.getInstance().getCallback());
    }

    @Test
    public void dispatchRefusesBadOrUnsupportedSharesAndSkipsMissingPlugins() {
        Activity game = Sdk.gameActivity();
        ShareTesting.Recorder recorder = ShareTesting.init(game, false);
        QCSharePlatform platform = QCSharePlatform.getInstance();

        // Each refusal is shown as a toast and nothing is dispatched.
        platform.shareText(game, null);
        assertEquals("Class<? extends BaseShareInfo> 不能为空", toast());
        // An anonymous info with a null platform type fails the type check.
        platform.shareSingleVideo(game, new BaseShareInfo(null) {
        });
        assertEquals("Class<? extends BaseShareInfo> platformType 参数错误", toast());
        platform.shareMultiImage(game, new QQShareInfo());
        assertEquals("QQ 不支持分享多张图片", toast());
        platform.shareText(game, new XhsShareInfo());
        assertEquals("小红书 不支持分享文本", toast());
        platform.shareImageUrl(game, new KuaishouShareInfo());
        assertEquals("快手 不支持分享网络图片", toast());

        // WeChat has no plugin in this build: nothing happens
        ShadowToast.reset();
        WXShareInfo wx = new WXShareInfo();
        wx.setImagePath(ShareTesting.file("wx.png", new byte[]{1}));
        platform.shareSingleImage(game, wx);
        // With no WeChat plugin registered, the share is skipped without a toast.
        assertNull(toast());

        // a bad parameter reaches the plugin, which refuses it
        ShareTesting.install("com.xingin.xhs");
        XhsShareInfo xhs = new XhsShareInfo();
        // An empty image path passes dispatch and is refused by the Xiaohongshu plugin itself.
        xhs.setImagePath("");
        platform.shareSingleImage(game, xhs);
        assertEquals("图片参数 imagePath 不能为空", toast());
        assertNull(Sdk.nextStarted());
        // A refusal reports nothing to the game.
        assertTrue(recorder.all.isEmpty());
    }

    @Test
    public void withNeedPermissionAShareWaitsForStorageAndIsReplayedWhenGranted() {
        Activity game = Sdk.gameActivity();
        // needPermission true makes each share wait for storage.
        ShareTesting.Recorder recorder = ShareTesting.init(game, true);
        ShareTesting.install("com.xingin.xhs");
        QCSharePlatform platform = QCSharePlatform.getInstance();
        XhsShareInfo info = new XhsShareInfo();
        info.setImagePath(ShareTesting.file("shot.png", new byte[]{1, 2, 3}));

        platform.shareSingleImage(game, info);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(QCSharePlatform.RC_QCShare_Permissions1, request.requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, Sdk.nextStarted().getAction());
        // Only the permission request was started; the share itself is held back.
        assertNull(Sdk.nextStarted());

        // denied for good: the explanation dialog leads to the settings page
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // The shadow grants nothing, so the permissions stay denied and the explanation dialog
        // follows.
        platform.onRequestPermissionsResult(request.requestCode, STORAGE, denied);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("权限说明", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = Sdk.nextStarted();
        // The dialog opens this app's settings page, addressed by its package uri.
        assertEquals(Uri.parse("package:" + game.getPackageName()), settings.getData());

        // granted in the settings: the next result replays the share that was held
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The same request code as the held share, now with both permissions granted.
        platform.onRequestPermissionsResult(request.requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent chooser = Sdk.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The replayed share launches Xiaohongshu's chooser and reports platform 7 as launched.
        assertEquals("share 7 0 {\"message\":\"分享已发起\"}", recorder.last());
    }
}
