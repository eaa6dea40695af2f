package com.privirix.qcsdk.share;

import android.app.Activity;
import android.content.pm.PackageInfo;

import androidx.core.content.FileProvider;

import com.privirix.qcsdk.share.misc.QCShareCallback;
import com.privirix.qcsdk.testing.Sdk;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/** What the share tests have in common: the game's share callback, installed apps, local files. */
final class ShareTesting {
    private ShareTesting() {
    }

    /** Records what the share SDK reports to the game, as "share|login platform code message". */
    static class Recorder implements QCShareCallback {
        final List<String> all = new ArrayList<>();

        @Override
        public synchronized void loginCallback(int platformId, int code, String message) {
            all.add("login " + platformId + " " + code + " " + message);
        }

        @Override
        public synchronized void shareCallback(int platformId, int code, String message) {
            all.add("share " + platformId + " " + code + " " + message);
        }

        synchronized String last() {
            return all.isEmpty() ? null : all.get(all.size() - 1);
        }

        String await() {
            Sdk.await("a share/login callback", () -> last() != null);
            return last();
        }
    }

    /**
     * As on a fresh start of the game. Each test gets a new Application, activity and file dirs
     * while the JVM's statics stay, so the one-time plugin init guard and FileProvider's cache of
     * the (previous test's) dirs are cleared.
     */
    static void freshStart() {
        try {
            Field f = QCSharePlatform.class.getDeclaredField("isInit");
            f.setAccessible(true);
            ((AtomicBoolean) f.get(QCSharePlatform.getInstance())).set(false);
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The game's initShareSDK with a recording callback, after a fresh start. */
    static Recorder init(Activity game, boolean needPermission) {
        freshStart();
        Recorder recorder = new Recorder();
        QCSharePlatform.getInstance().initShareSDK(game, needPermission, recorder);
        ShadowLooper.idleMainLooper();
        return recorder;
    }

    /** Installs another app on the device. */
    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A local file of the game (under its external files dir) with these bytes. */
    static String file(String name, byte[] content) {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file.getAbsolutePath();
    }

    static String toast() {
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }
}
