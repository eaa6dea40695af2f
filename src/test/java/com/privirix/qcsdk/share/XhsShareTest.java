/*
 * Checks that a share to Xiaohongshu starts a chooser that wraps an intent aimed at the app's
 * router activity, with the files passed as content uris that the game's own content resolver can
 * read. Each test builds a fresh game activity, gets a callback recorder from ShareTesting.init,
 * writes files with ShareTesting.file and takes launched intents one at a time from
 * Sdk.nextStarted. A share is launched only after ShareTesting.install has registered the package.
 * Bad input and a missing app are reported only by toast, while each launched share adds one
 * recorder entry.
 */
package com.privirix.qcsdk.share;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.privirix.qcsdk.share.data.XhsShareInfo;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;

import static com.privirix.qcsdk.share.ShareTesting.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Share to Xiaohongshu, an intent to its router page with FileProvider uris. */
@RunWith(SdkTestRunner.class)
public class XhsShareTest {
    /**
     * The whole entry the recorder holds after a launched share; the tests compare it as one
     * string.
     */
    private static final String LAUNCHED = "share 7 0 {\"message\":\"分享已发起\"}";

    @Test
    public void anImageGoesToXiaohongshuAsAReadableUri() {
        Activity game = Sdk.gameActivity();
        ShareTesting.Recorder recorder = ShareTesting.init(game, false);
        XhsShareInfo info = new XhsShareInfo();
        // Four bytes are written so that the provider's SIZE column can be checked as 4 below.
        info.setImagePath(ShareTesting.file("pic/xhs.png", new byte[]{5, 6, 7, 8}));

        // The package is not installed yet, so this call must stop at the toast.
        QCSharePlatform.getInstance().shareSingleImage(game, info);
        assertEquals("未安装小红书", toast());
        assertNull(Sdk.nextStarted());

        ShareTesting.install("com.xingin.xhs");
        QCSharePlatform.getInstance().shareSingleImage(game, info);
        // Xiaohongshu is not started directly: the started intent is a chooser, and the app's
        // intent is its EXTRA_INTENT.
        Intent chooser = Sdk.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent xhs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.xingin.xhs/com.xingin.xhs.routers.RouterPageActivity", xhs.getComponent().flattenToString());
        assertEquals("image/*", xhs.getType());
        // Without the read grant the receiving app could not open the uri through the provider.
        assertTrue((xhs.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = xhs.getParcelableExtra(Intent.EXTRA_STREAM);
        // Querying the uri checks that it resolves to the written file: the display name is the
        // last path segment, "xhs.png", and the size is the 4 bytes written.
        try (Cursor file = game.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("xhs.png", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals(LAUNCHED, recorder.last());
        // Only one entry, so the earlier attempt without the app recorded no callback.
        assertEquals(1, recorder.all.size());
    }

    @Test
    public void imagesAndVideosAreCheckedBeforeTheyGoAndOnlyKnownKindsAreTaken() {
        Activity game = Sdk.gameActivity();
        ShareTesting.Recorder recorder = ShareTesting.init(game, false);
        // The app is installed first, so each rejection below comes from the input and not from a
        // missing app.
        ShareTesting.install("com.xingin.xhs");
        QCSharePlatform platform = QCSharePlatform.getInstance();
        String a = ShareTesting.file("a.png", new byte[]{1});
        String b = ShareTesting.file("b.png", new byte[]{2});
        XhsShareInfo info = new XhsShareInfo();

        info.setImagePaths(new String[0]);
        platform.shareMultiImage(game, info);
        assertEquals("图片参数 imagePaths 不能为空", toast());
        // One missing file refuses the whole share, even though a exists, and the toast names the
        // missing path.
        info.setImagePaths(new String[]{a, b + ".gone"});
        platform.shareMultiImage(game, info);
        assertEquals("文件不存在：" + b + ".gone", toast());
        info.setVideoPath("");
        platform.shareSingleVideo(game, info);
        assertEquals("视频参数 videoPath 不能为空", toast());
        platform.shareMultiVideo(game, info);
        assertEquals("小红书 不支持分享多个视频", toast());
        // None of the four rejections started an activity or reached the callback.
        assertNull(Sdk.nextStarted());
        assertTrue(recorder.all.isEmpty());

        info.setImagePaths(new String[]{a, b});
        platform.shareMultiImage(game, info);
        Intent xhs = Sdk.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, xhs.getAction());
        ArrayList<Uri> uris = xhs.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // EXTRA_TEXT carries the original paths in the order given, alongside the two uris.
        assertEquals(Arrays.asList(a, b), xhs.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT));

        info.setVideoPath(ShareTesting.file("clip.mp4", new byte[]{3}));
        platform.shareSingleVideo(game, info);
        xhs = Sdk.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", xhs.getType());
        // Two launched shares give two identical entries.
        assertEquals(Arrays.asList(LAUNCHED, LAUNCHED), recorder.all);
    }
}
