package com.ixrilor.randomvideochat;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.android.vending.billing.PlayStoreBillingService;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared host for the tests: the backend and Play Store stand-ins, a clean Common and Firebase tree
 * before each test, a partner played over HTTP, and bounded waits on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String BASE = "http://127.0.0.1:8765/";
    protected BackendServer backend;
    protected PlayStoreBillingService store;
    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        // A device's clock shows the wall time (Robolectric's starts in 1970).
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The server is started once for the run and only emptied before each test, so no test
        // sees another's users, chats or reports.
        backend = BackendServer.ensureStarted();
        backend.reset();
        FirebaseDatabase.reset();
        InterstitialAd.shownCount = 0;
        // Common's statics outlive a test; a pending task left over from the last test is
        // cancelled so it cannot run into this test's fresh state.
        if (Common.future != null) {
            Common.future.cancel(true);
        }
        Common.classIsInitialized = false;
        Common.strings.clear();
        Common.unreadMessagesHashMap.clear();
        Common.connectedToFirebase = false;
        Common.connectingToFirebase = false;
        Common.storeIsReady = false;
        Common.mService = null;
        app = RuntimeEnvironment.getApplication();
        store = new PlayStoreBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("randomvideochat", 0);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds of 20 ms come to ten seconds of looper time, and at least ten seconds of real
        // time because of the sleep.
        for (int i = 0; i < 500; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            // Idling only runs the main looper. The real sleep gives the backend's HTTP replies
            // and other threads time to arrive.
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Runs the main looper for a while, for answers that must not come. */
    protected static void settle() throws Exception {
        // 25 rounds of 20 ms come to half a second. A negative check only proves that nothing
        // arrived within that window.
        for (int i = 0; i < 25; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** A form POST to the backend, as the partner (or any second client) would send it. */
    protected static JSONObject post(String endpoint, String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        // Arguments come in key/value pairs; an odd count throws on keysAndValues[i + 1]. Only
        // values are URL-encoded, so keys must already be form-safe.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + endpoint).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        // HttpURLConnection throws here on an HTTP error status, so a failed request fails the
        // test rather than returning JSON.
        InputStream in = connection.getInputStream();
        // The "\A" delimiter reads the whole body as one token; an empty body throws
        // NoSuchElementException.
        String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return new JSONObject(answer);
    }

    /** Signs a user up on the backend and returns the profile content. */
    protected static JSONObject signUp(String username, String password, int gender) throws Exception {
        return post("doSignup.php", "username", username, "password", password, "gender", "" + gender, "tz", "0", "thumbWidth", "150")
                .getJSONObject("content");
    }

    /** Signs a user up and stores the profile keys as LoginDoActivity does after login.php. */
    protected JSONObject logIn(String username, String password, int gender) throws Exception {
        JSONObject profile = signUp(username, password, gender);
        prefs().edit()
                .putString("profileUserId", profile.getString("id"))
                .putString("profileUsername", username)
                .putString("profilePassword", password)
                .putInt("profilePaid", 0)
                .putInt("gender", gender)
                .putString("profileFirebaseEmail", profile.getString("firebase_email"))
                .putString("profileFirebasePassword", profile.getString("firebase_password"))
                .putString("apprtcURL", profile.getString("apprtc"))
                .putBoolean("logged_in", true)
                .commit();
        return profile;
    }

    /** Starts the activity the app asked for last, checking that it is the expected screen. */
    protected <T extends Activity> T next(Class<T> expected) {
        // getNextStartedActivity consumes the intent, so each started screen can be taken only
        // once; use peekNextStartedActivity to look without taking.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            fail("no activity started, expected " + expected.getSimpleName());
        }
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Lays the screen out at phone size and writes it to target/screens/NAME.png. */
    protected static void screenshot(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // Thirty rounds of layout plus idling give images that load after layout (about 0.3 s of
        // looper time) the chance to be drawn.
        for (int i = 0; i < 30; i++) {
            // Picasso's fit() waits for a laid-out view, then delivers on the main looper.
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        new File("target/screens").mkdirs();
        FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
