/*
 * Robolectric tests that drive the account screens through their views. Each test checks the
 * outcome in shared preferences, in the test backend reached through backend and post, and in the
 * Firebase database. State is prepared with AppTestCase helpers such as signUp, logIn and prefs. A
 * test then taps buttons or menu items and waits for an alert, a finishing activity or a stored
 * value. The private helpers at the end build images with a known green centre square, write them
 * as JPEG and compare uploaded bytes with what the backend serves.
 */
package com.ixrilor.randomvideochat;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, sign up, profile and avatar, login re-check, random flag and Firebase sign-in, and their rules. */
public class AccountTest extends AppTestCase {

    @Test
    public void logInFromStartButtonStoresProfileAndSignsIntoFirebase() throws Exception {
        // The returned account's id is what profileUserId and the Firebase online path must hold
        // later.
        String id = signUp("alice01", "secret1", 1).getString("id");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.findViewById(R.id.start_button).performClick();
        // open asserts that the start button asked for LoginActivity and builds that screen from
        // the same intent.
        ActivityController<LoginActivity> login = open(LoginActivity.class);
        screenshot(login.get(), "login-entry");
        login.get().findViewById(R.id.login_button).performClick();
        LoginDoActivity loginDo = next(LoginDoActivity.class);
        type(loginDo, R.id.username, "alice01");
        type(loginDo, R.id.password, "secret1");
        screenshot(loginDo, "login");
        // Pausing the entry screen now lets the later resume act as the return from
        // LoginDoActivity, which is when LoginActivity checks logged_in.
        login.pause();
        loginDo.findViewById(R.id.login_button).performClick();
        waitFor(() -> loginDo.isFinishing());
        assertTrue(prefs().getBoolean("logged_in", false));
        assertEquals(id, prefs().getString("profileUserId", ""));
        assertEquals(1, prefs().getInt("gender", 0));
        assertEquals("secret1", prefs().getString("profilePassword", ""));
        // Presence under online/<id> must become true, which shows that the login also signed into
        // Firebase.
        waitFor(() -> Boolean.TRUE.equals(FirebaseDatabase.getInstance().getReference("online/" + id).readValue()));
        // The entry screen is still open until it resumes, because onResume is where it finishes
        // itself.
        assertFalse(login.get().isFinishing());
        login.resume();
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void logInRefusesShortFieldsAndWrongPasswordAndSendsLockedAccountToBanned() throws Exception {
        signUp("carol01", "secret1", 0);
        LoginDoActivity loginDo = Robolectric.buildActivity(LoginDoActivity.class).setup().get();
        // A five-character username and a five-character password both get the same prompt.
        for (String[] fields : new String[][] {{"carol", "secret1"}, {"carol01", "secre"}}) {
            logInWith(loginDo, fields[0], fields[1]);
            waitForAlert("Please insert your username and password to login.");
        }
        logInWith(loginDo, "carol01", "wrong12");
        waitForAlert("Your login datas are not correct: please check your username and password and retry.");
        assertFalse(prefs().getBoolean("logged_in", false));
        // errorPageFor makes the backend fail the named page, here login, to reach the generic
        // error alert; the progress dialog must be gone afterwards.
        backend.errorPageFor = "login";
        logInWith(loginDo, "carol01", "secret1");
        waitForAlert("There has been an error during the operation, please retry.");
        assertFalse(Common.progressDialog.isShowing());
        backend.errorPageFor = null;
        // With the account banned, a correct login must set is_banned, leave logged_in false and
        // start BannedActivity.
        backend.ban("carol01");
        logInWith(loginDo, "carol01", "secret1");
        waitFor(() -> loginDo.isFinishing());
        assertTrue(prefs().getBoolean("is_banned", false));
        assertFalse(prefs().getBoolean("logged_in", true));
        screenshot(next(BannedActivity.class), "banned");
    }

    @Test
    public void signUpSendsGenderAndAvatarThenShowsEulaAndCloses() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.signup_button).performClick();
        // The photo is written before ProfileActivity is built, so signup finds a 400x400 image
        // already at Common.profileFilePath.
        writeJpeg(picture(400, 400), Common.profileFilePath);
        ProfileActivity profile = next(ProfileActivity.class);
        type(profile, R.id.username_edittext, "dave001");
        type(profile, R.id.password_edittext, "secret1");
        profile.findViewById(R.id.profile_gender_female).performClick();
        screenshot(profile, "signup");
        profile.findViewById(R.id.save_button).performClick();
        waitForAlert("EULA");
        // The EULA alert keeps the screen open until its positive button is tapped.
        assertFalse(profile.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> profile.isFinishing());
        assertTrue(prefs().getBoolean("logged_in", false));
        // The account is read back through login.php. The female choice must arrive as gender 1,
        // and the stored avatar URL must serve exactly the local file's bytes.
        JSONObject account = post("login.php", "username", "dave001", "password", "secret1").getJSONObject("content");
        assertEquals(1, account.getInt("gender"));
        assertEquals(account.getString("avatar"), prefs().getString("profileImage", ""));
        assertArrayEquals(Files.readAllBytes(new File(Common.profileFilePath).toPath()), fetch(account.getString("avatar")));

        // Logging in on a device without the photo downloads it, though memory is collected meanwhile.
        new File(Common.profileFilePath).delete();
        // Clearing the preferences as well leaves no stored login or photo URL, as on a fresh
        // device.
        prefs().edit().clear().commit();
        LoginDoActivity loginDo = Robolectric.buildActivity(LoginDoActivity.class).setup().get();
        logInWith(loginDo, "dave001", "secret1");
        waitFor(() -> loginDo.isFinishing());
        System.gc();
        waitFor(() -> BitmapFactory.decodeFile(Common.profileFilePath) != null);
    }

    @Test
    public void signUpRefusesShortFieldsAndTakenUsername() throws Exception {
        signUp("erin001", "secret1", 0);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // In order: a short username, a short password, then the username signed up above; each
        // must raise its own alert.
        String[][] cases = {{"erin1", "secret1", "The username must be at least 6 characters long."},
                {"erin002", "secre", "The password must be at least 6 characters long."},
                {"erin001", "secret2", "This username is already taken, please try another one."}};
        for (String[] c : cases) {
            type(profile, R.id.username_edittext, c[0]);
            type(profile, R.id.password_edittext, c[1]);
            profile.findViewById(R.id.save_button).performClick();
            waitForAlert(c[2]);
        }
        // None of the three saves may close the screen or log the user in.
        assertFalse(profile.isFinishing());
        assertFalse(prefs().getBoolean("logged_in", false));
    }

    @Test
    public void editProfileFromDrawerSetsPasswordAndGender() throws Exception {
        logIn("fred001", "secret1", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapDrawer(main, R.id.menu_button_profile);
        ProfileActivity profile = next(ProfileActivity.class);
        // The username cannot be changed when editing an existing account.
        assertFalse(profile.findViewById(R.id.username_edittext).isEnabled());
        type(profile, R.id.password_edittext, "newpass1");
        profile.findViewById(R.id.profile_gender_female).performClick();
        screenshot(profile, "profile");
        // Failing setProfile must show the process error and dismiss the progress dialog, so the
        // retry below still works.
        backend.errorPageFor = "setProfile";
        profile.findViewById(R.id.save_button).performClick();
        waitForAlert("There has been an error during the process. Please retry.");
        assertFalse(Common.progressDialog.isShowing());
        backend.errorPageFor = null;
        profile.findViewById(R.id.save_button).performClick();
        waitFor(() -> profile.isFinishing());
        assertEquals("newpass1", prefs().getString("profilePassword", ""));
        assertEquals(1, post("login.php", "username", "fred001", "password", "newpass1").getJSONObject("content").getInt("gender"));
        // The old password must now fail, with login.php answering result "error".
        assertEquals("error", post("login.php", "username", "fred001", "password", "secret1").getString("result"));
    }

    @Test
    public void avatarFromCameraOrAlbumIsCutTo560AndUploadedAndDeletePhotoRemovesIt() throws Exception {
        logIn("gina001", "secret1", 1);
        // All three permissions are granted first, so the camera item starts the capture intent
        // directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapDrawer(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.menu_button_profile);
        ProfileActivity profile = next(ProfileActivity.class);

        Intent camera = pickAvatarMenuItem(profile, "Take picture from Camera");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT) != null);
        // The 800x600 shot is written to Common.tmpFilePath before the result is delivered to the
        // screen.
        writeJpeg(picture(800, 600), Common.tmpFilePath);
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        // With an empty before-value, any non-empty profileImage counts as the upload.
        waitForUploadedAvatar("");

        Intent album = pickAvatarMenuItem(profile, "Select photo from Album");
        // The album request wraps an ACTION_GET_CONTENT intent, which is read from EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) album.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File picked = new File(app.getCacheDir(), "picked.jpeg");
        writeJpeg(picture(600, 1000), picked.getPath());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The content URI is backed by the 600x1000 file through the shadow resolver, so the
        // screen reads those bytes.
        shadowOf(profile.getContentResolver()).registerInputStream(uri, new FileInputStream(picked));
        shadowOf(profile).receiveResult(album, Activity.RESULT_OK, new Intent().setData(uri));
        // Passing the camera upload's URL means the album upload must produce a new one.
        waitForUploadedAvatar(prefs().getString("profileImage", ""));
        screenshot(profile, "avatar");

        // With the camera denied, the same item must request CAMERA instead of starting a capture.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Intent asked = pickAvatarMenuItem(profile, "Take picture from Camera");
        assertEquals(Manifest.permission.CAMERA, shadowOf(profile).getLastRequestedPermission().requestedPermissions[0]);
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());

        pickAvatarMenuItem(profile, "Delete photo");
        // Delete photo must remove the local profile file.
        assertFalse(new File(Common.profileFilePath).exists());
    }

    @Test
    public void resumeWithStoredLoginRefreshesProfileFromCheckBlacklist() throws Exception {
        logIn("hank001", "secret1", 0);
        // Removing apprtcURL shows that the resume check restores it from the backend as BASE +
        // "apprtc".
        prefs().edit().remove("apprtcURL").commit();
        // The paid flag is set only on the server, so the test waits until it reaches profilePaid.
        backend.setPaid("hank001", true);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> prefs().getInt("profilePaid", 0) == 1);
        assertEquals(BASE + "apprtc", prefs().getString("apprtcURL", ""));
        assertEquals("English", prefs().getString("profileLanguage", ""));
        assertTrue(prefs().getBoolean("logged_in", false));
    }

    @Test
    public void bannedAccountOnServerOrStoredBanFlagOpensBannedScreen() throws Exception {
        logIn("ivan001", "secret1", 0);
        backend.ban("ivan001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> prefs().getBoolean("is_banned", false));
        // A server-side ban must wipe the stored credentials, log the user out and route to
        // BannedActivity.
        assertFalse(prefs().contains("profileUserId"));
        assertFalse(prefs().contains("profilePassword"));
        assertFalse(prefs().getBoolean("logged_in", true));
        assertTrue(main.isFinishing());
        next(BannedActivity.class);

        // Second case: no login at all, only the stored is_banned flag, must still send
        // MainActivity straight to the banned screen.
        prefs().edit().clear().putBoolean("is_banned", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        next(BannedActivity.class);
    }

    @Test
    public void randomProfilesFlagIsSetOnlyWhenTheServerAllowsIt() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Settled twice, so startup replies have arrived while the server still reports random as
        // disabled.
        settle();
        settle();
        assertFalse(prefs().getBoolean("random_enabled", false));
        backend.randomEnabled = 1;
        // Pause and resume run the check again, now with randomEnabled set to 1.
        main.pause().resume();
        waitFor(() -> prefs().getBoolean("random_enabled", false));
        // Once set, the flag stays true even when the server later answers 0.
        backend.randomEnabled = 0;
        main.pause().resume();
        settle();
        assertTrue(prefs().getBoolean("random_enabled", false));
    }

    @Test
    public void checkLoginSignsIntoFirebaseSetsPresenceAndListensForBadges() throws Exception {
        final String id = logIn("jane001", "secret1", 1).getString("id");
        // A one-element array lets the anonymous receiver set a flag that the waitFor lambda
        // reads.
        final boolean[] connected = {false};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connected[0] = true;
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("chatConnected"));
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> connected[0]);
        waitFor(() -> Boolean.TRUE.equals(FirebaseDatabase.getInstance().getReference("online/" + id).readValue()));
        // Writing 3 under badges/<id>/42 must appear as 3 under the Integer key 42 in
        // unreadMessagesHashMap.
        FirebaseDatabase.getInstance().getReference().child("badges").child(id).child("42").setValue(3);
        waitFor(() -> Integer.valueOf(3).equals(Common.unreadMessagesHashMap.get(42)));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void signOutBeforeAnySignInAndTwoSignInsListenToTheConnectionOnce() throws Exception {
        logIn("kate001", "secret1", 1);
        // A bare Activity gives Common its context without starting any app screen.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        new Common(activity, activity);
        // As in a new process, where nothing has signed in yet
        Common.firebaseConnectionRef = null;
        Common.firebaseBadgesRef = null;
        // With both references null, sign-out must not throw.
        Common.firebaseSignOut();

        final int[] connected = {0};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connected[0]++;
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("chatConnected"));
        Common.firebaseSignIn();
        // A second sign-in right after the first must not add another connection listener, so
        // exactly one chatConnected broadcast is counted.
        Common.firebaseSignIn();
        waitFor(() -> connected[0] > 0);
        // settle gives any duplicate listener time to broadcast before the count is checked.
        settle();
        assertEquals(1, connected[0]);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void calculateInSampleSizeHalvesWhileBothSidesStayAboveTheRequest() {
        // Rows are {width, height, expected} for a 560x560 request. For 2400x1800, halving 1800
        // once gives 900, still above 560, so the result is 2; halving again would give 450. For
        // 4000x1000, halving 1000 already falls below 560, so the result stays 1.
        int[][] cases = {{300, 200, 1}, {560, 560, 1}, {800, 600, 1}, {2400, 1800, 2}, {4000, 3000, 4}, {4000, 1000, 1}};
        for (int[] c : cases) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outWidth = c[0];
            options.outHeight = c[1];
            // Arrays.toString(c) names the failing row in the assertion message.
            assertEquals(Arrays.toString(c), c[2], Common.calculateInSampleSize(options, 560, 560));
        }
    }

    @Test
    public void saveResizedBitmapCutsTheCentreSquareTo560ForLandscapeAndPortrait() throws Exception {
        File in = new File(app.getCacheDir(), "in.jpeg"), out = new File(app.getCacheDir(), "out.jpeg");
        // A landscape image, a portrait image and one above 560 on both sides each go through both
        // the path overload and the Bitmap overload.
        for (int[] size : new int[][] {{900, 300}, {300, 900}, {1500, 2400}}) {
            writeJpeg(picture(size[0], size[1]), in.getPath());
            Common.saveResizedBitmap(in.getPath(), out.getPath(), 560, 560);
            assertCentreSquare(out);
            Common.saveResizedBitmap(picture(size[0], size[1]), out.getPath(), 560, 560);
            assertCentreSquare(out);
        }
    }

    /**
     * Asserts that the next started activity has the expected class and builds it with that same
     * intent, so its extras reach it.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    private static void tapDrawer(MainActivity main, int id) {
        NavigationView drawer = (NavigationView) main.findViewById(R.id.navigation_view);
        // The drawer's buttons sit in its last header view, hence getHeaderCount() - 1.
        drawer.getHeaderView(drawer.getHeaderCount() - 1).findViewById(id).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void logInWith(LoginDoActivity loginDo, String username, String password) {
        type(loginDo, R.id.username, username);
        type(loginDo, R.id.password, password);
        loginDo.findViewById(R.id.login_button).performClick();
    }

    /** Waits for a showing alert with that message or title. */
    private static void waitForAlert(final String text) throws Exception {
        waitFor(() -> {
            android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null message or title into "null", so comparing either one
            // never throws.
            return dialog != null && dialog.isShowing()
                    && (text.equals(String.valueOf(shadowOf(dialog).getMessage())) || text.equals(String.valueOf(shadowOf(dialog).getTitle())));
        });
    }

    /** Taps the avatar (finger up), picks the popup item with that title, returns the screen it asked for. */
    private Intent pickAvatarMenuItem(ProfileActivity profile, String title) {
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent, so the avatar must react to finger-up alone.
        profile.findViewById(R.id.avatar_imageview).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().toString().equals(Common.getString(title))) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
                // Null when the chosen item started no activity for a result.
                org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
                return started == null ? null : started.intent;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Waits for uploadAvatar.php's new URL, then checks the 560x560 profile photo is what the backend holds. */
    private void waitForUploadedAvatar(final String before) throws Exception {
        // The URL must be non-empty and different from before, so a URL left by an earlier upload
        // does not count.
        waitFor(() -> !prefs().getString("profileImage", "").isEmpty() && !prefs().getString("profileImage", "").equals(before));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode reads the size without allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(Common.profileFilePath, bounds);
        assertEquals(560, bounds.outWidth);
        assertEquals(560, bounds.outHeight);
        assertArrayEquals(Files.readAllBytes(new File(Common.profileFilePath).toPath()), fetch(prefs().getString("profileImage", "")));
    }

    /** Red, green and blue thirds along the long side: the centre square is all green. */
    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GREEN);
        android.graphics.Paint paint = new android.graphics.Paint();
        boolean wide = width >= height;
        // band is half the difference between the sides. For example, 900x300 gives 300: red
        // covers 0–300, green 300–600 and blue 600–900.
        int band = (Math.max(width, height) - Math.min(width, height)) / 2;
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, wide ? band : width, wide ? height : band, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(wide ? width - band : 0, wide ? 0 : height - band, width, height, paint);
        return bitmap;
    }

    private static void writeJpeg(Bitmap bitmap, String path) throws Exception {
        FileOutputStream out = new FileOutputStream(path);
        // JPEG at quality 90; the colour thresholds in assertCentreSquare leave room for
        // compression noise.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private static void assertCentreSquare(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        assertEquals(560, bitmap.getWidth());
        assertEquals(560, bitmap.getHeight());
        // Points 3 px inside each corner and at the centre of the 560 square; any red or blue band
        // left in the crop would fail a corner check.
        for (int[] xy : new int[][] {{3, 3}, {556, 3}, {3, 556}, {556, 556}, {280, 280}}) {
            int pixel = bitmap.getPixel(xy[0], xy[1]);
            assertTrue(Arrays.toString(xy) + " not green", Color.green(pixel) > 200 && Color.red(pixel) < 60 && Color.blue(pixel) < 60);
        }
    }

    /** The bytes at url (ISO-8859-1 maps each byte to one char and back). */
    private static byte[] fetch(String url) throws Exception {
        // The \A delimiter makes next() return the whole stream as one token.
        return new Scanner(new URL(url).openStream(), "ISO-8859-1").useDelimiter("\\A").next().getBytes("ISO-8859-1");
    }
}
