/*
 * Exercises sharing to Kuaishou and Kuaishou login through QCSharePlatform, with a ShareTesting
 * recorder that logs each callback as "share" or "login", a number, a code and a JSON body.
 * ShareTesting.install fakes the app's presence and ShareTesting.toast reads the last toast.
 * Kuaishou's answers are pushed in through KwaiOpenAPI.deliverResponse, then the main looper is
 * idled so that they reach the recorder. Each test starts from ShareTesting.init on a fresh game
 * screen.
 */
package com.privirix.qcsdk.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.kwai.auth.KwaiAuthAPI;
import com.kwai.opensdk.sdk.constants.KwaiOpenSdkCmdEnum;
import com.kwai.opensdk.sdk.model.base.BaseResp;
import com.kwai.opensdk.sdk.openapi.KwaiOpenAPI;
import com.privirix.qcsdk.share.data.BaseShareInfo;
import com.privirix.qcsdk.share.data.KuaishouShareInfo;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import static com.privirix.qcsdk.share.ShareTesting.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Share to Kuaishou and Kuaishou login. */
@RunWith(SdkTestRunner.class)
public class KuaishouShareTest {
    /**
     * Recorded once a share has handed its intent to Kuaishou, before any answer comes back.
     */
    private static final String LAUNCHED = "share 6 0 {\"message\":\"分享已发起\"}";

    @Test
    public void anImageGoesToTheKuaishouAppAndItsAnswerAndTheLoginReachTheGame() {
        Activity game = Sdk.gameActivity();
        ShareTesting.Recorder recorder = ShareTesting.init(game, false);
        QCSharePlatform platform = QCSharePlatform.getInstance();
        KuaishouShareInfo info = new KuaishouShareInfo();
        // The image is a real file written by ShareTesting, so only the missing app can stop the
        // first attempt.
        info.setImagePath(ShareTesting.file("ks.png", new byte[]{1, 2}));

        platform.shareSingleImage(game, info);
        assertEquals("未安装快手", toast());
        assertNull(Sdk.nextStarted());

        ShareTesting.install("com.smile.gifmaker");
        platform.shareSingleImage(game, info);
        Intent kwai = Sdk.nextStarted();
        assertEquals("com.smile.gifmaker", kwai.getPackage());
        ArrayList<Uri> media = kwai.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // With the package installed, the image goes to Kuaishou as a content URI of the game's
        // file provider rather than as a raw path.
        assertEquals("com.privirix.qcsdk.game.privirix.fileprovider", media.get(0).getAuthority());
        assertEquals(LAUNCHED, recorder.last());

        BaseResp answer = new BaseResp(KwaiOpenSdkCmdEnum.CMD_SINGLE_PICTURE_PUBLISH);
        answer.errorCode = 100;
        answer.errorMsg = "ok";
        answer.transaction = "SinglePicturePublish";
        answer.platform = "kwai_app";
        assertTrue(KwaiOpenAPI.deliverResponse(answer));
        ShadowLooper.idleMainLooper();
        // The recorded body carries the answer's code, message, transaction and platform and names
        // the command; the share code becomes 1.
        assertEquals("share 6 1 {\"code\":100,\"message\":\"ok\",\"command\":\"SinglePicturePublish\","
                + "\"transaction\":\"SinglePicturePublish\",\"platform\":\"kwai_app\"}", recorder.last());

        // no Kuaishou authorisation is reachable here, so the login fails
        platform.login(game, BaseShareInfo.PlatformType.KUAISHOU);
        // The login result arrives asynchronously, so the test waits for a login record before
        // comparing it with the failure line.
        Sdk.await("login callback", () -> recorder.last().startsWith("login"));
        assertEquals("login 6 -2 {}", recorder.last());
    }

    @Test
    public void kuaishouAnswersMapToSuccessHandOffCancelAndFailure() {
        Activity game = Sdk.gameActivity();
        ShareTesting.Recorder recorder = ShareTesting.init(game, false);
        // Each row yields its expected code: errorCode 1 gives 1 for both message commands but 0
        // for AI cut, -1 on a video publish gives -1, and -1005 on a clip gives -2.
        String[][] cases = {
                // errorCode, command, expected code
                {"1", "CMD_SHARE_MESSAGE", "1"},
                {"1", "CMD_SHARE_MESSAGE_TO_BUDDY", "1"},
                {"1", "CMD_AI_CUT_MEDIAS", "0"},
                {"-1", "CMD_SINGLE_VIDEO_PUBLISH", "-1"},
                {"-1005", "CMD_MULTI_MEDIA_CLIP", "-2"},
        };
        for (String[] c : cases) {
            // valueOf turns the row's name into the command enum, so a misspelt name throws
            // IllegalArgumentException instead of passing unnoticed.
            BaseResp answer = new BaseResp(KwaiOpenSdkCmdEnum.valueOf(c[1]));
            answer.errorCode = Integer.parseInt(c[0]);
            KwaiOpenAPI.deliverResponse(answer);
            ShadowLooper.idleMainLooper();
            assertTrue(c[1] + ": " + recorder.last(), recorder.last().startsWith("share 6 " + c[2] + " {"));
        }
        // an answer without a command leaves it out; no answer at all is a failure
        KwaiOpenAPI.deliverResponse(new BaseResp(null));
        ShadowLooper.idleMainLooper();
        // An answer without a command still records code 0 in the body, with no command field; a
        // null answer records -2 with an empty object.
        assertEquals("share 6 -2 {\"code\":0}", recorder.last());
        KwaiOpenAPI.deliverResponse(null);
        ShadowLooper.idleMainLooper();
        assertEquals("share 6 -2 {}", recorder.last());

        // after the game's onDestroy the answers no longer reach it
        QCSharePlatform.getInstance().onDestroy();
        // deliverResponse returned true before the platform's onDestroy and returns false after
        // it.
        assertFalse(KwaiOpenAPI.deliverResponse(new BaseResp(null)));
    }

    @Test
    public void aLinkCardNeedsAUrlAndASmallThumbnailAndVideosNeedPaths() {
        Activity game = Sdk.gameActivity();
        ShareTesting.Recorder recorder = ShareTesting.init(game, false);
        ShareTesting.install("com.smile.gifmaker");
        QCSharePlatform platform = QCSharePlatform.getInstance();
        KuaishouShareInfo card = new KuaishouShareInfo();
        card.setTitle("标题");
        card.setText("描述");
        // One byte over 64 KB. The URL is checked before the size, so the first share fails on the
        // missing URL and only the second on the thumbnail.
        card.setThumbData(new byte[64 * 1024 + 1]);

        platform.shareText(game, card);
        assertEquals("url 不能为空", toast());
        card.setHtmlUrl("https://example.com/game");
        platform.shareText(game, card);
        assertEquals("缩略图不能超过64kb", toast());
        assertNull(Sdk.nextStarted());

        // Exactly 64 * 1024 bytes passes, so the limit includes its bound.
        card.setThumbData(new byte[64 * 1024]);
        platform.shareText(game, card);
        assertEquals("com.smile.gifmaker", Sdk.nextStarted().getPackage());
        assertEquals(LAUNCHED, recorder.last());

        KuaishouShareInfo videos = new KuaishouShareInfo();
        videos.setVideoPaths(new String[0]);
        platform.shareMultiVideo(game, videos);
        assertEquals("videoPaths 不能为空", toast());
        // The suffix makes the path point at a file that does not exist, although the file written
        // without it does.
        videos.setVideoPath(ShareTesting.file("gone.mp4", new byte[]{1}) + ".gone");
        platform.shareSingleVideo(game, videos);
        assertEquals("视频文件不存在", toast());
        assertNull(Sdk.nextStarted());
        // Only the link card's launch was recorded; the refused shares report nothing to the game.
        assertEquals(1, recorder.all.size());
    }

    @Test
    public void aLoginIsTakenOnlyWithItsOwnStateAndAnOpenId() {
        Activity game = Sdk.gameActivity();
        ShareTesting.Recorder recorder = ShareTesting.init(game, false);
        QCSharePlatform platform = QCSharePlatform.getInstance();
        // the player authorises a login, but the answer comes after a second login has started
        KwaiAuthAPI.setNextCode("code-1");
        platform.login(game, BaseShareInfo.PlatformType.KUAISHOU);
        // The second login starts before the first one's answer is handled, so both report -2 and
        // code-1 is not taken.
        platform.login(game, BaseShareInfo.PlatformType.KUAISHOU);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("login 6 -2 {}", "login 6 -2 {}"), recorder.all);

        // the player authorises; no Kuaishou server is here to give the code's open id
        KwaiAuthAPI.setNextCode("code-2");
        platform.login(game, BaseShareInfo.PlatformType.KUAISHOU);
        // One login at a time gets its code accepted, but no open id can be fetched for it, so the
        // third record is still a failure.
        Sdk.await("login callback", () -> recorder.all.size() == 3);
        assertEquals("login 6 -2 {}", recorder.last());
    }
}
