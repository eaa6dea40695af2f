/*
 * Tests the screenshot-to-share flow against a fake MediaStore provider. Pictures are written to a
 * temporary sdcard and registered as MediaStore rows. The SDK's observer then looks each row up,
 * decides whether it is a new screenshot, and opens QCShareImageScreenActivity with its path. The
 * tests then click the screen's buttons and check the intent that was started and the line
 * reported to the game's callback. The static DATE_ADDED counter only grows. The one-second wait
 * between observed changes is needed because the SDK treats changes within a second as one.
 */
package com.privirix.qcsdk.share;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;

import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.share.misc.QRCodeUtil;
import com.privirix.qcsdk.share.screen.CaptureScreenUtils;
import com.privirix.qcsdk.share.screen.ui.QCShareImageScreenActivity;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;
import com.sina.weibo.sdk.openapi.IWBAPI;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A screenshot opens the share screen; the screen shares the picture to a platform. */
@RunWith(SdkTestRunner.class)
public class ScreenshotShareTest {
    /**
     * Both storage permissions are granted or reported together. The gated paths check them as a
     * pair.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /** The device's shared storage (its paths are lower case, as a case-blind sdcard reads them). */
    @Rule
    public TemporaryFolder sdcard = new TemporaryFolder();
    /** DATE_ADDED (seconds) of the next picture: the pictures of a test come one after another. */
    private static long added = System.currentTimeMillis() / 1000;
    /**
     * Registered anew in setUp, so the row list and the query count start empty in each test.
     */
    private MediaRows media;
    private Activity game;

    /** MediaStore as the system keeps it: one row per media file; an insert notifies its item uri. */
    public static class MediaRows extends ContentProvider {
        /**
         * Each row is {id, path, dateAdded, collection uri string}. Ids are 1-based insertion
         * positions.
         */
        final List<Object[]> rows = new ArrayList<>();
        /**
         * Counts lookups, so a test can tell whether the SDK queried a row or skipped the change
         * before reading it.
         */
        final AtomicInteger queries = new AtomicInteger();

        @Override
        public boolean onCreate() {
            return true;
        }

        /** A row without the notification. */
        synchronized Uri put(Uri collection, String path, long dateAdded) {
            // The id equals the new size, so the first row gets id 1 and an item uri of the
            // collection plus "/1".
            rows.add(new Object[]{(long) rows.size() + 1, path, dateAdded, collection.toString()});
            return ContentUris.withAppendedId(collection, rows.size());
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri item = put(uri, values.getAsString(MediaStore.MediaColumns.DATA),
                    values.getAsLong(MediaStore.MediaColumns.DATE_ADDED));
            // Notifying the item uri, not the collection, is what the SDK's registered collection
            // observer receives as a change to a descendant.
            getContext().getContentResolver().notifyChange(item, null);
            return item;
        }

        /** An item uri gives its row; a collection its newest row. */
        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Counted before matching, so a lookup that finds nothing still counts.
            queries.incrementAndGet();
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED});
            Object[] found = null;
            // An item uri matches the row whose collection plus "/" plus id equals it. A
            // collection uri keeps the row with the largest DATE_ADDED. Because of >=, a later row
            // with an equal date wins the tie. No match yields an empty cursor with the three
            // columns.
            for (Object[] row : rows) {
                if (uri.toString().equals(row[3] + "/" + row[0])
                        || uri.toString().equals(row[3]) && (found == null || (long) row[2] >= (long) found[2])) {
                    found = row;
                }
            }
            if (found != null) {
                cursor.addRow(new Object[]{found[0], found[1], found[2]});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Points external storage at the temp folder, so Environment-based paths land under
        // sdcard.
        ShadowEnvironment.setExternalStorageDirectory(sdcard.getRoot().toPath());
        game = Sdk.gameActivity();
        // Installs MediaRows under the MediaStore authority, so every resolver call on IMAGES
        // reaches it.
        media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
    }

    @Test
    public void aScreenshotOpensTheShareScreenWhoseButtonSharesTheWatermarkedPicture() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // needPermission false; the storage gate is already open from the grant above.
        ShareTesting.Recorder recorder = ShareTesting.init(game, false);
        ShareTesting.install("com.xingin.xhs");
        QCSharePlatform.getInstance().setShareContent("一起来玩")
                .setUrlParamsMap(new HashMap<>(Collections.singletonMap("uid", (Object) 42)));
        // The fake server hands this link back, and the watermark QR code is expected to carry it.
        String qrLink = Sdk.server().baseUrl() + "/standin/page/game-1001";
        Sdk.server().qrcodeUrl = qrLink;

        // a camera photo is no screenshot
        afterOneSecond();
        // Inserting through the resolver fires the notification, as the system would for a saved
        // picture.
        saveToGallery("dcim/camera/img_1.jpg");
        // Exactly one query shows the photo was looked up, then dropped without opening a screen.
        Sdk.await("the photo looked up", () -> media.queries.get() == 1);
        // Without the pause, the screenshot's change would fall in the same second as the photo's
        // and count as the same change.
        afterOneSecond();
        String shot = saveToGallery("pictures/screenshots/screenshot_20250101-101010.png");
        // The screen is started on the main thread after the background lookup, hence the wait.
        Sdk.await("the share screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        QCShareImageScreenActivity screen = Sdk.openNext(QCShareImageScreenActivity.class);
        assertEquals(shot, screen.getIntent().getStringExtra("imagePath"));
        // The watermark fetches the QR link asynchronously; the default link changes once the
        // server answer arrives.
        Sdk.await("the QR link of the watermark", () -> qrLink.equals(QRCodeUtil.getDefaultQrcodeUrl()));
        // buttons only for the platforms that are there
        assertEquals(View.GONE, screen.findViewById(R.id.qc_share_layout_1).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.qc_share_layout_5).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.qc_share_layout_7).getVisibility());

        // Layout 8 leads to the Xiaohongshu share, reported below as platform 7.
        screen.findViewById(R.id.qc_share_layout_8).performClick();
        ShadowLooper.idleMainLooper();
        // The started intent is a chooser; the real target rides in EXTRA_INTENT.
        Intent xhs = Sdk.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.xingin.xhs", xhs.getComponent().getPackageName());
        // The watermarked picture is written to a new file and handed to the media scanner. That
        // scanned path is the file being shared.
        String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        // The stream uri is resolved through the game's resolver, so its display name must match
        // the scanned file, not the original screenshot.
        try (Cursor file = game.getContentResolver().query(xhs.getParcelableExtra(Intent.EXTRA_STREAM), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(new File(saved).getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        assertTrue(new File(saved).length() > 0);
        // Code 0 means the share was launched, not that it succeeded; the screen then finishes.
        assertEquals("share 7 0 {\"message\":\"分享已发起\"}", recorder.last());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withTheWatermarkSwitchedOffTheScreenshotItselfIsShared() {
        ShareTesting.Recorder recorder = ShareTesting.init(game, false);
        ShareTesting.install("com.smile.gifmaker");
        String shot = picture("pictures/screenshots/screenshot_7.png");
        QCShareImageScreenActivity.startActivity(game, shot);
        QCShareImageScreenActivity screen = Sdk.openNext(QCShareImageScreenActivity.class);
        // With the watermark switch turned off, no new file is made and the screenshot itself is
        // shared.
        screen.findViewById(R.id.qc_swith).performClick();
        screen.findViewById(R.id.qc_share_layout_7).performClick();
        ShadowLooper.idleMainLooper();
        // Layout 7 hands the picture as a list of streams in EXTRA_STREAM.
        ArrayList<Uri> media = Sdk.nextStarted().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        try (Cursor file = game.getContentResolver().query(media.get(0), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("screenshot_7.png", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        // Nothing was scanned, which shows no watermarked copy was written.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        // Layout 7 is reported as platform 6 here, against 7 for layout 8 in the first test.
        assertEquals("share 6 0 {\"message\":\"分享已发起\"}", recorder.last());
        assertTrue(screen.isFinishing());
    }

    /** The game's activity; it notes the request codes of what it starts. */
    public static class GameActivity extends Activity {
        /**
         * Request codes of every startActivityForResult on this activity, in order. They show
         * which activity the Weibo SDK launched from.
         */
        final List<Integer> requestCodes = new ArrayList<>();

        @Override
        public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
            requestCodes.add(requestCode);
            super.startActivityForResult(intent, requestCode, options);
        }
    }

    @Test
    public void weibosAnswerToAShareFromTheScreenReachesTheGame() {
        // A real host activity is needed, because the result must come back to it and not to the
        // closing share screen.
        GameActivity host = Robolectric.buildActivity(GameActivity.class).setup().get();
        ShareTesting.Recorder recorder = ShareTesting.init(host, false);
        ShareTesting.install("com.sina.weibo");
        QCShareImageScreenActivity.startActivity(host, picture("pictures/screenshots/screenshot_8.png"));
        QCShareImageScreenActivity screen = Sdk.openNext(QCShareImageScreenActivity.class);
        screen.findViewById(R.id.qc_share_layout_5).performClick();
        // the screen closes, so Weibo must answer the game, which forwards the answer
        assertTrue(screen.isFinishing());
        // The list is the failure message, so a miss shows which codes were actually seen.
        assertTrue(host.requestCodes.toString(), host.requestCodes.contains(IWBAPI.REQUEST_CODE_SHARE));
        // The game forwards its own onActivityResult to the platform, which turns it into the
        // callback line.
        QCSharePlatform.getInstance().onActivityResult(host, IWBAPI.REQUEST_CODE_SHARE, Activity.RESULT_OK,
                new Intent().putExtra(IWBAPI.EXTRA_SHARE_RESULT, IWBAPI.RESULT_OK));
        assertEquals("share 2 1 {\"message\":\"分享成功\"}", recorder.last());
    }

    @Test
    public void observedChangesCountOnlyWhileScreenShareIsOnAndOncePerSecond() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        ShareTesting.init(game, false);
        // put skips the notification, so the only changes the SDK sees are the onChange calls made
        // below.
        Uri item = media.put(IMAGES, picture("pictures/screenshots/screenshot_1.png"), added += 10);
        // The observer registered by init on the images collection; calling it directly controls
        // exactly when changes arrive.
        ContentObserver observer = shadowOf(game.getContentResolver()).getContentObservers(IMAGES).iterator().next();

        QCSharePlatform.getInstance().setOpenScreenShare(false);
        observer.onChange(false, item);
        // While screen share is off, the change is dropped before any lookup.
        assertEquals(0, media.queries.get());
        QCSharePlatform.getInstance().setOpenScreenShare(true);
        afterOneSecond();
        // Two changes within the same second: only the first one triggers a lookup, so queries
        // stays at 1.
        observer.onChange(false, item);
        observer.onChange(false, item);
        assertEquals(1, media.queries.get());
        // The lookup posts the screen start to the main looper, which must run before the intent
        // shows up.
        ShadowLooper.idleMainLooper();
        assertEquals(QCShareImageScreenActivity.class.getName(), Sdk.nextStarted().getComponent().getClassName());
    }

    @Test
    public void withoutStoragePermissionTheScreenshotWaitsForTheGrantFromThePrompt() {
        ShareTesting.init(game, false);
        String path = picture("pictures/screenshots/screenshot_2.png");
        Uri item = media.put(IMAGES, path, added += 10);
        ContentObserver observer = shadowOf(game.getContentResolver()).getContentObservers(IMAGES).iterator().next();
        afterOneSecond();
        // No storage permission has been granted in this test, so the change leads to a prompt
        // instead of a lookup.
        observer.onChange(false, item);
        ShadowLooper.idleMainLooper();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("温馨提示！", shadowOf(prompt).getTitle().toString());
        // Nothing is read until the user agrees.
        assertEquals(0, media.queries.get());

        // Agreeing asks for storage with RC_QCShare_Permissions. The request is made as an
        // activity start.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(QCSharePlatform.RC_QCShare_Permissions, shadowOf(game).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, Sdk.nextStarted().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The game forwards the grant. The held screenshot is then looked up and the screen opens
        // with its path.
        QCSharePlatform.getInstance().onRequestPermissionsResult(QCSharePlatform.RC_QCShare_Permissions, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertEquals(path, Sdk.nextStarted().getStringExtra("imagePath"));
    }

    @Test
    public void aNewerPictureWithAScreenshotWordInItsPathOpensTheScreenOnce() {
        ShareTesting.init(game, false);
        CaptureScreenUtils capture = CaptureScreenUtils.instance();
        String shot = picture("pictures/screenshots/screenshot_3.png");
        // The row stores the path with capital letters, while the file and the expected extra are
        // lower case. The screenshot word and path are therefore matched regardless of case.
        Uri first = media.put(IMAGES, shot.replace("screenshots/screenshot", "Screenshots/Screenshot"), added += 10);
        // change is called directly rather than through the observer, so no wait between calls is
        // used here.
        capture.change(game, false, first);
        ShadowLooper.idleMainLooper();
        assertEquals(shot, Sdk.nextStarted().getStringExtra("imagePath"));
        // the same picture reported again, a photo, an older screenshot
        capture.change(game, false, first);
        capture.change(game, false, media.put(IMAGES, picture("dcim/camera/img_4.jpg"), added += 10));
        capture.change(game, false, media.put(IMAGES, picture("pictures/screen_capture/cap_5.png"), added - 30));
        ShadowLooper.idleMainLooper();
        // Nothing was started by any of the three changes.
        assertNull(Sdk.nextStarted());
        String next = picture("pictures/screen-capture/cap_6.png");
        // cap_6 is at N+20, newer than everything before, and "screen-capture" counts as a
        // screenshot word, so it opens once.
        capture.change(game, false, media.put(IMAGES, next, added += 10));
        ShadowLooper.idleMainLooper();
        assertEquals(next, Sdk.nextStarted().getStringExtra("imagePath"));
    }

    @Test
    public void theQrLinkComesFromTheServerAndAnEmptyAnswerKeepsTheKnownOne() {
        // The link the fake server currently serves, kept so it can be restored.
        String served = Sdk.server().qrcodeUrl;
        AtomicReference<String> body = new AtomicReference<>();
        // Either outcome sets body, so the wait below ends on success or on error. An error is
        // recorded as "error" plus its code.
        HttpUtil.Callback callback = new HttpUtil.Callback() {
            @Override
            public void onSuccess(String response) {
                body.set(response);
            }

            @Override
            public void onError(int code, String msg, Exception e) {
                body.set("error " + code);
            }
        };
        QRCodeUtil.getQrCodeUrl(callback);
        Sdk.await("the QR link", () -> body.get() != null);
        // The body is the failure message; the cached default must now equal what the server sent.
        assertEquals(body.get(), served, QRCodeUtil.getDefaultQrcodeUrl());

        // With no link set, the server still answers with code 200 but without a link.
        Sdk.server().qrcodeUrl = null;
        try {
            body.set(null);
            QRCodeUtil.getQrCodeUrl(callback);
            Sdk.await("the empty answer", () -> body.get() != null);
            assertTrue(body.get(), body.get().contains("\"code\":200"));
            // The empty answer must leave the cached default untouched.
            assertEquals(served, QRCodeUtil.getDefaultQrcodeUrl());
        } finally {
            // The server object outlives this test, so its link is put back even if an assertion
            // failed.
            Sdk.server().qrcodeUrl = served;
        }
    }

    /** A picture file on the sdcard; returns its path. */
    private String picture(String relativePath) {
        // The path is relative to the sdcard root, for example "dcim/camera/img_1.jpg".
        File file = new File(sdcard.getRoot(), relativePath);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A full-size 1080x1920 PNG, so the SDK finds a decodable image of screenshot size.
            Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // An IO failure fails the test instead of handing the SDK a missing file.
            throw new AssertionError(e);
        }
        return file.getAbsolutePath();
    }

    /** What the system does with a new picture: the file, then its MediaStore row. */
    private String saveToGallery(String relativePath) {
        String path = picture(relativePath);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Each new picture is 10 seconds newer than the last, so the newest-row rule in query
        // picks it.
        values.put(MediaStore.MediaColumns.DATE_ADDED, added += 10);
        game.getContentResolver().insert(IMAGES, values);
        return path;
    }

    /** Observed changes within a second of the last one count as the same; let a second pass. */
    private static void afterOneSecond() {
        // Waits more than 1100 ms rather than exactly 1000, leaving a margin over the SDK's
        // one-second gate.
        long start = System.currentTimeMillis();
        Sdk.await("a second", () -> System.currentTimeMillis() > start + 1100);
    }
}
