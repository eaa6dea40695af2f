/*
 * Drives a screen where the player adds two identity photos: the caller passes the activity and
 * intent to init, hands over the views through setImageViews and then setUploadViews, and forwards
 * the activity's permission and activity results here. selectImage asks for image access when
 * needed, remembering the slot in pendingSlot, and pickImage opens the picker with a request code
 * per slot. onActivityResult turns the code back into a slot, decodes and compresses the image on
 * a worker thread, then shows it and calls upload on the UI thread. A successful upload stores the
 * returned URL in photo1 or photo2 for submit, a failed one clears the slot, and release drops all
 * held state.
 */
package com.privirix.qcsdk.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.core.IdCardApplyTask;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.util.HttpRequest;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 人工身份证认证：选择并显示两张照片，上传后由 submit 提交 IdCardApplyTask。
 * Slot 1 and 2 each have an upload line (the slot's frame, which holds the other views), an add
 * image (shown while empty), and a preview and delete icon (shown once a photo is picked). The
 * progress view shows while a photo uploads.
 */
public class PluginManager {
    private static final String TAG = "PluginManager";
    /**
     * onActivityResult and onRequestPermissionsResult return at once for any other code, so the
     * host activity can forward every result here.
     */
    private static final int REQUEST_PICK_IMAGE1 = 4601;
    private static final int REQUEST_PICK_IMAGE2 = 4602;
    private static final int REQUEST_PERMISSION_IMAGE = 4603;
    // Longest side, in pixels, of an uploaded photo.
    private static final int MAX_IMAGE_SIDE = 1280;

    /**
     * One shared instance: field values persist from one screen to the next until init or release
     * resets them.
     */
    private static final PluginManager instance = new PluginManager();

    /**
     * A weak reference does not keep a closed activity alive; get() then returns null, and
     * selectImage and onActivityResult return early.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private String name = null;
    private String idCard = null;
    /**
     * These hold the URL from the upload reply, not image data; null until an upload succeeds, and
     * set back to null by deleteImage.
     */
    private String photo1 = null;
    private String photo2 = null;
    /**
     * 0 means no permission request is outstanding; 1 or 2 is the slot to open the picker for once
     * access is granted.
     */
    private int pendingSlot = 0;

    /**
     * All view fields are null until the setters run; showPhoto and showProgress skip null views,
     * so calls made before then only change fields.
     */
    private View progressBar = null;
    private ImageView addImage1 = null;
    private ImageView addImage2 = null;
    private ImageView preview1 = null;
    private ImageView preview2 = null;
    private View uploadLine1 = null;
    private View uploadLine2 = null;
    private ImageView delete1 = null;
    private ImageView delete2 = null;

    public static PluginManager getInstance() {
        return instance;
    }

    private PluginManager() {
    }

    /**
     * The intent carries "name" and "idCard" from the real-name form; photos start empty.
     */
    public void init(Activity activity, Intent intent) {
        // Clearing the photos and pendingSlot keeps URLs from an earlier session out of the next
        // submit.
        activityRef = new WeakReference<>(activity);
        name = intent.getStringExtra("name");
        idCard = intent.getStringExtra("idCard");
        photo1 = null;
        photo2 = null;
        pendingSlot = 0;
    }

    public void setImageViews(View progressBar, ImageView addImage1, ImageView addImage2, ImageView preview1, ImageView preview2) {
        this.progressBar = progressBar;
        this.addImage1 = addImage1;
        this.addImage2 = addImage2;
        this.preview1 = preview1;
        this.preview2 = preview2;
    }

    /**
     * Called after setImageViews; both slots are then shown empty.
     */
    public void setUploadViews(View uploadLine1, View uploadLine2, ImageView delete1, ImageView delete2) {
        this.uploadLine1 = uploadLine1;
        this.uploadLine2 = uploadLine2;
        this.delete1 = delete1;
        this.delete2 = delete2;
        // A null bitmap puts each slot in its empty state: preview and delete icon hidden, add
        // image shown.
        showPhoto(1, null);
        showPhoto(2, null);
        showProgress(false);
    }

    /**
     * Opens the image picker for slot 1 or 2, asking for image access first when it is missing.
     */
    public void selectImage(int slot) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // From Android 13 (TIRAMISU) image access is the READ_MEDIA_IMAGES permission; older
        // versions use READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        // Runtime permission checks exist only from API 23 (M); on older versions the picker opens
        // at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives later in onRequestPermissionsResult, which needs this to know
            // which slot to open.
            pendingSlot = slot;
            activity.requestPermissions(new String[]{permission}, REQUEST_PERMISSION_IMAGE);
            return;
        }
        pickImage(activity, slot);
    }

    public void deleteImage(int slot) {
        // Any slot other than 1 is treated as slot 2.
        if (1 == slot) {
            photo1 = null;
        } else {
            photo2 = null;
        }
        showPhoto(slot, null);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingSlot of 0 means selectImage issued no request, or init or release has reset it
        // since.
        if (REQUEST_PERMISSION_IMAGE != requestCode || 0 == pendingSlot) {
            return;
        }
        int slot = pendingSlot;
        // Cleared before picking, so a repeated result cannot open the picker a second time.
        pendingSlot = 0;
        Activity activity = activityRef.get();
        // An empty grantResults array, as when the request is interrupted, counts as a denial.
        if (activity != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickImage(activity, slot);
        } else {
            QCLog.w(TAG, "onRequestPermissionsResult: image access denied");
        }
    }

    /**
     * A picked image is scaled down and encoded off the UI thread, then shown and uploaded.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_PICK_IMAGE1 != requestCode && REQUEST_PICK_IMAGE2 != requestCode) {
            return;
        }
        Activity activity = activityRef.get();
        if (activity == null || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // 4601 maps to slot 1 and 4602 to slot 2, the reverse of pickImage.
        final int slot = REQUEST_PICK_IMAGE1 == requestCode ? 1 : 2;
        final Uri uri = data.getData();
        // The worker thread uses the application context rather than the activity.
        final Context context = activity.getApplicationContext();
        // The progress view is hidden again when decoding fails or by upload on success, error or
        // a body it cannot build.
        showProgress(true);
        // Decoding and JPEG compression run off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeImage(context, uri);
                final String image = bitmap != null ? encodeImage(bitmap) : null;
                // View updates and the upload start must happen on the UI thread.
                CtxUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // null when the image could not be read or decoded; the slot keeps
                        // whatever it showed before.
                        if (image == null) {
                            showProgress(false);
                            QCPlatformEx.getInstance().toastMessageCenter(CtxUtil.getLocalizedString(R.string.qc_sdk_apply_name_failed));
                            return;
                        }
                        // The preview appears before the upload finishes; a failed upload calls
                        // deleteImage, which hides it again.
                        showPhoto(slot, bitmap);
                        upload(slot, image);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs IdCardApplyTask with the name, ID number and the two uploaded photos; its result goes
     * to the game as callback 27.
     */
    public void submit(Activity activity) {
        // Fields are copied as they stand, so a slot with no successful upload is passed as null.
        IdCardApplyTask.IdCardInfo info = new IdCardApplyTask.IdCardInfo();
        info.name = name;
        info.idCard = idCard;
        info.photo1 = photo1;
        info.photo2 = photo2;
        IdCardApplyTask task = new IdCardApplyTask();
        task.setActivity(activity);
        task.execute(info);
    }

    /**
     * Drops the activity and every view; an upload reply arriving afterwards still sets photo1 or
     * photo2, but its view updates find null views and do nothing.
     */
    public void release() {
        activityRef = new WeakReference<>(null);
        name = null;
        idCard = null;
        photo1 = null;
        photo2 = null;
        pendingSlot = 0;
        progressBar = null;
        addImage1 = null;
        addImage2 = null;
        preview1 = null;
        preview2 = null;
        uploadLine1 = null;
        uploadLine2 = null;
        delete1 = null;
        delete2 = null;
    }

    private void pickImage(Activity activity, int slot) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try {
            // Slot 1 uses 4601; any other slot uses 4602.
            activity.startActivityForResult(intent, 1 == slot ? REQUEST_PICK_IMAGE1 : REQUEST_PICK_IMAGE2);
        } catch (ActivityNotFoundException e) {
            // Only logged; the progress view is not shown yet, so there is nothing to undo.
            QCLog.e(TAG, "pickImage: no image picker");
        }
    }

    /**
     * POSTs {"photo": base64 JPEG} to the upload URL; the reply's data.url is the photo that
     * submit sends. A failure empties the slot again.
     */
    private void upload(final int slot, String image) {
        // Each header is added only when its value is present: Authorization when the access token
        // is non-empty, X-Device-Id when non-null, X-Channel-Mark when non-empty.
        HashMap<String, String> headers = new HashMap<>();
        UserSession userSession = UserSession.getInstance();
        if (!TextUtils.isEmpty(userSession.getAccessToken())) {
            headers.put("Authorization", userSession.getBearerToken());
        }
        String devId = DeviceInfo.getInstance().getDevId();
        if (devId != null) {
            headers.put("X-Device-Id", devId);
        }
        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            headers.put("X-Channel-Mark", channelMark);
        }

        String body;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("photo", image);
            body = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // Handled like a failed upload: progress hidden and the slot emptied.
            showProgress(false);
            deleteImage(slot);
            return;
        }

        new HttpRequest().request(new String[]{ServerUrls.idCardUploadUrl}, headers, body, HttpUtil.Method.POST, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String response) {
                showProgress(false);
                // The toast text defaults to the localized failure string and is replaced by the
                // reply's "message" when the code is not 200.
                String message = CtxUtil.getLocalizedString(R.string.qc_sdk_apply_name_failed);
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // For example, {"code":200,"data":{"url":"u"}} stores "u" and returns with
                        // no toast; {"code":400,"message":"m"} toasts "m"; a reply with no
                        // data.url or no code throws JSONException and toasts the default text.
                        if (200 == jsonObject.getInt("code")) {
                            String url = jsonObject.getJSONObject("data").getString("url");
                            if (1 == slot) {
                                photo1 = url;
                            } else {
                                photo2 = url;
                            }
                            return;
                        }
                        message = jsonObject.optString("message", message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached for a null response, a code other than 200, or a parse error.
                deleteImage(slot);
                QCPlatformEx.getInstance().toastMessageCenter(message);
            }

            @Override
            public void onError(int code, String message, Exception e) {
                // Network or HTTP failure: logged, then handled like a rejected upload with the
                // default text.
                QCSdkToolkit.printHttpError(TAG, code, message, e);
                showProgress(false);
                deleteImage(slot);
                QCPlatformEx.getInstance().toastMessageCenter(CtxUtil.getLocalizedString(R.string.qc_sdk_apply_name_failed));
            }
        }, true);
    }

    private void showPhoto(int slot, Bitmap bitmap) {
        // Any slot other than 1 selects the slot 2 views.
        ImageView add = 1 == slot ? addImage1 : addImage2;
        ImageView preview = 1 == slot ? preview1 : preview2;
        ImageView delete = 1 == slot ? delete1 : delete2;
        boolean shown = bitmap != null;
        if (preview != null) {
            // A null bitmap clears the preview's image as well as hiding it.
            preview.setImageBitmap(bitmap);
            preview.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        if (delete != null) {
            delete.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        if (add != null) {
            add.setVisibility(shown ? View.GONE : View.VISIBLE);
        }
    }

    private void showProgress(boolean show) {
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Decodes the image at uri, halving it until its longest side is at most MAX_IMAGE_SIDE;
     * null when it cannot be read.
     */
    private static Bitmap decodeImage(Context context, Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This first pass reads only outWidth and outHeight, without loading pixels.
            bounds.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();

            // The bounds pass has consumed the stream, so a fresh one is opened for the real
            // decode.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Example: a 4000x3000 image gives 4000 > 1280, then 2000 > 1280, then 1000 ≤ 1280, so
            // inSampleSize is 4 and the result is about 1000x750. Unknown bounds leave outWidth at
            // -1, and the loop does not run.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_IMAGE_SIDE) {
                options.inSampleSize *= 2;
            }
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String encodeImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 80; NO_WRAP keeps the Base64 text free of line breaks, so it goes into
        // the JSON body as one string.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
