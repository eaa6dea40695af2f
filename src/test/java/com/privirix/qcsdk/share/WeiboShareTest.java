/*
 * Tests Weibo sharing along its two paths. With weiboType 30, a text goes through the Weibo SDK,
 * is started for result, and the game forwards the answer through onActivityResult. Otherwise
 * images are sent by intent through a chooser as FileProvider uris. The game's lifecycle calls
 * decide when the launch is reported. onPause reports it once for a pending share, and the result
 * maps to success, cancel or failure codes on platform 2.
 */
package com.privirix.qcsdk.share;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.privirix.qcsdk.share.data.WeiboShareInfo;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;
import com.sina.weibo.sdk.openapi.IWBAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import static com.privirix.qcsdk.share.ShareTesting.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share to Weibo, through the Weibo SDK (weiboType 30) or an intent to the Weibo app. */
@RunWith(SdkTestRunner.class)
public class WeiboShareTest {
    /**
     * Platform 2 with code 0: the share was started, not yet answered.
     */
    private static final String LAUNCHED = "share 2 0 {\"message\":\"分享已发起\"}";

    @Test
    public void aTextGoesThroughTheWeiboSdkAndWeibosAnswerReachesTheGame() {
        Activity game = Sdk.gameActivity();
        ShareTesting.Recorder recorder = ShareTesting.init(game, false);
        ShareTesting.install("com.sina.weibo");
        WeiboShareInfo info = new WeiboShareInfo();
        info.setWeiboType(30);

        QCSharePlatform.getInstance().shareText(game, info);
        // An empty text is refused before anything is started.
        assertEquals("text 不能为空", toast());
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        info.setText("来一起玩");
        QCSharePlatform.getInstance().shareText(game, info);
        ShadowActivity.IntentForResult weibo = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.sina.weibo", weibo.intent.getPackage());
        assertEquals("来一起玩", weibo.intent.getStringExtra(Intent.EXTRA_TEXT));
        // the game forwards its lifecycle: it pauses while Weibo is in front, then gets the answer
        QCSharePlatform.getInstance().onPause();
        assertEquals(LAUNCHED, recorder.last());
        QCSharePlatform.getInstance().onActivityResult(game, weibo.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(IWBAPI.EXTRA_SHARE_RESULT, IWBAPI.RESULT_OK));
        assertEquals("share 2 1 {\"message\":\"分享成功\"}", recorder.last());
        // Exactly two lines, the launch and the success, with nothing duplicated.
        assertEquals(2, recorder.all.size());
    }

    @Test
    public void theIntentPathHandsReadableFilesToTheComposerOrToWeiyou() {
        Activity game = Sdk.gameActivity();
        ShareTesting.Recorder recorder = ShareTesting.init(game, false);
        QCSharePlatform platform = QCSharePlatform.getInstance();
        WeiboShareInfo single = new WeiboShareInfo();
        single.setImagePath(ShareTesting.file("one.png", new byte[]{7, 8, 9}));
        // Without weiboType set, the image goes by intent, which first checks that Weibo is
        // installed.
        platform.shareSingleImage(game, single);
        assertEquals("未安装微博", toast());
        assertNull(Sdk.nextStarted());

        ShareTesting.install("com.sina.weibo");
        platform.shareSingleImage(game, single);
        Intent inner = Sdk.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.sina.weibo.composerinde.ComposerDispatchActivity", inner.getComponent().getClassName());
        Uri uri = inner.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is exposed through the game's FileProvider, so Weibo reads it by uri rather
        // than by path.
        assertEquals("com.privirix.qcsdk.game.privirix.fileprovider", uri.getAuthority());
        try (Cursor file = game.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("one.png", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The three bytes written to one.png.
            assertEquals(3, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals(LAUNCHED, recorder.last());

        WeiboShareInfo multi = new WeiboShareInfo();
        // Channel type 40 routes the images to Weiyou instead of the composer.
        multi.setChannelType(40);
        String missing = single.getImagePath() + ".gone";
        multi.setImagePaths(new String[]{single.getImagePath(), missing});
        platform.shareMultiImage(game, multi);
        // Every path is checked first; a missing one stops the whole share with a toast naming it.
        assertEquals("文件不存在：" + missing, toast());
        assertNull(Sdk.nextStarted());

        multi.setImagePaths(new String[]{single.getImagePath(), ShareTesting.file("two.png", new byte[]{1})});
        platform.shareMultiImage(game, multi);
        inner = Sdk.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, inner.getAction());
        assertEquals("com.sina.weibo.weiyou.share.WeiyouShareDispatcher", inner.getComponent().getClassName());
        ArrayList<Uri> uris = inner.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // Two launches, one per successful share; the refused share reported nothing.
        assertEquals(2, recorder.all.size());
        assertEquals(LAUNCHED, recorder.last());
    }

    @Test
    public void weibosAnswersMapToCancelAndFailureAndTheLaunchIsReportedOnce() {
        Activity game = Sdk.gameActivity();
        ShareTesting.Recorder recorder = ShareTesting.init(game, false);
        ShareTesting.install("com.sina.weibo");
        QCSharePlatform platform = QCSharePlatform.getInstance();
        WeiboShareInfo info = new WeiboShareInfo();
        info.setWeiboType(30);
        info.setText("t");

        // a pause with no share pending reports nothing; a second pause reports no second launch
        platform.onPause();
        assertTrue(recorder.all.isEmpty());
        platform.shareText(game, info);
        platform.onPause();
        // The second pause adds no line, so the launch is reported once.
        platform.onPause();
        assertEquals(1, recorder.all.size());
        // the user left Weibo without an answer
        platform.onActivityResult(game, IWBAPI.REQUEST_CODE_SHARE, Activity.RESULT_CANCELED, null);
        assertEquals("share 2 -1 {\"message\":\"分享取消\"}", recorder.last());

        // Resuming clears the finished round before the next share.
        platform.onResume(game);
        platform.shareText(game, info);
        platform.onActivityResult(game, IWBAPI.REQUEST_CODE_SHARE, Activity.RESULT_OK,
                new Intent().putExtra(IWBAPI.EXTRA_SHARE_RESULT, IWBAPI.RESULT_FAIL)
                        .putExtra(IWBAPI.EXTRA_ERROR_MESSAGE, "发送失败")
                        .putExtra(IWBAPI.EXTRA_ERROR_DETAIL, "network"));
        // A failure maps to -2 and carries Weibo's error message and detail in the JSON.
        assertEquals("share 2 -2 {\"code\":2,\"message\":\"发送失败\",\"errorDetail\":\"network\"}", recorder.last());
    }
}
