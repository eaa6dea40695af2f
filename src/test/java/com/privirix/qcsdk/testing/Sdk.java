package com.privirix.qcsdk.testing;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.privirix.qcsdk.misc.QCSDKCallback;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stand-in server, waiting on the main looper, the game's activity. */
public final class Sdk {
    private Sdk() {
    }

    public static StandInServer server() {
        return SdkTestRunner.SERVER;
    }

    /**
     * Runs the main looper, letting worker threads answer, until the condition holds. The
     * looper's clock moves on with the wait, so delayed posts run too.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The game's own activity, as Unity makes it. */
    public static Activity gameActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    /** The next activity that the SDK started (from any context), or null. */
    public static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens the next started activity, which must be of this class. */
    public static <T extends Activity> T openNext(Class<T> type) {
        Intent intent = nextStarted();
        if (intent == null || intent.getComponent() == null
                || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Records what the SDK reports to the game. */
    public static class Results implements QCSDKCallback {
        public final List<String> all = new ArrayList<>();

        @Override
        public synchronized void callback(int request, int result, String paramString) {
            all.add(request + " " + result + " " + paramString);
        }

        /** The last report of this request code, as "result paramString", or null. */
        public synchronized String last(int request) {
            for (int i = all.size() - 1; i >= 0; i--) {
                if (all.get(i).startsWith(request + " ")) {
                    return all.get(i).substring(String.valueOf(request).length() + 1);
                }
            }
            return null;
        }

        public String await(int request) {
            Sdk.await("callback " + request, () -> last(request) != null);
            return last(request);
        }
    }
}
