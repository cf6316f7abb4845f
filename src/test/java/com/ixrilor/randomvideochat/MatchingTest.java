/*
 * Runs the partner search end to end: the app, logged in as "me", searches from the main screen
 * while a second account, anna, is played by posting to the same HTTP endpoints with poll. The
 * search and match helpers leave each test at the searching or matched screen, and started, next
 * and awaitStart read the screens the app opened. Later tests cover the matched screens' Start and
 * Skip buttons, a missing camera or microphone permission, giving up, error pages, fake matches
 * and gender filtering. The partner field is set by signUp before any poll, which needs it.
 */
package com.ixrilor.randomvideochat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.bradarex.apprtc.CallActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Finding a text or video partner from the main screen and the matched screens,
 * with a partner played over HTTP; then the give-up, fake match and gender rules of the search.
 */
public class MatchingTest extends AppTestCase {

    /**
     * Granted before each launch, so no permission request stands between the Start tap and the
     * search.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Set when anna signs up; poll posts as this account with its password, so polls need it set
     * first.
     */
    private JSONObject partner;

    @Test
    public void findTextPartnerMatchesAPartnerSearchingAtTheSameTime() throws Exception {
        MatchedTextActivity matched = match(R.id.button_type_chat_text, "startConversationNew.php", MatchedTextActivity.class);
        assertEquals("anna", ((TextView) matched.findViewById(R.id.matchedtext_username)).getText().toString());
        // A second poll by the partner returns the same match, seen from her side, with "me" as
        // the user.
        JSONObject partnerSide = poll("startConversationNew.php", 0);
        assertEquals("success", partnerSide.getString("result"));
        assertEquals("me", partnerSide.getJSONObject("content").getJSONObject("user").getString("username"));
        screenshot(matched, "matched-text");
    }

    @Test
    public void matchedTextScreenStartsTheLiveChatOrSkipsToANewSearch() throws Exception {
        MatchedTextActivity matched = match(R.id.button_type_chat_text, "startConversationNew.php", MatchedTextActivity.class);
        String chatId = poll("startConversationNew.php", 0).getJSONObject("content").getJSONObject("chat").getString("id");
        matched.findViewById(R.id.matchedtext_start_button).performClick();
        // The chat intent carries the live-chat flag and the matched chat as JSON; its id must
        // equal the one the partner received.
        Intent chat = started(ChatTextActivity.class);
        assertTrue(chat.getBooleanExtra("isLiveChat", false));
        assertEquals(chatId, new JSONObject(chat.getStringExtra("currentChat")).getJSONObject("chat").getString("id"));
        assertTrue(matched.isFinishing());

        // Turned before Skip: recreated from its saved state
        MatchedTextActivity again = Robolectric.buildActivity(MatchedTextActivity.class, matched.getIntent()).setup().recreate().get();
        again.findViewById(R.id.matchedtext_skip_button).performClick();
        waitFor(() -> Boolean.TRUE.equals(closedMark(chatId)));
        // Skip leads to a real text search: a missing extra would read true and fail.
        assertFalse(started(MatchingTextActivity.class).getBooleanExtra("fakeMatch", true));
    }

    @Test
    public void findVideoPartnerCyclesThumbnailsAndMatchesAPartner() throws Exception {
        MatchingVideoActivity matching = search(R.id.button_type_chat_video, MatchingVideoActivity.class);
        final ImageView avatar = (ImageView) matching.findViewById(R.id.avatar_imageview);
        final Drawable genderIcon = avatar.getDrawable();
        // The gender icon is shown first; waiting for two different circular pictures shows that
        // the thumbnails cycle.
        waitFor(() -> avatar.getDrawable() != genderIcon && isCircle(avatar.getDrawable()));
        final Drawable firstThumbnail = avatar.getDrawable();
        waitFor(() -> avatar.getDrawable() != firstThumbnail && isCircle(avatar.getDrawable()));
        screenshot(matching, "matching-video");

        // The partner's poll is what completes the match the search screen is waiting for.
        poll("startConversationVideo.php", 0);
        MatchedVideoActivity matched = awaitStart(MatchedVideoActivity.class);
        assertEquals("anna", ((TextView) matched.findViewById(R.id.matchedvideo_username)).getText().toString());
        screenshot(matched, "matched-video");
    }

    @Test
    public void videoSearchWithoutCameraAndMicrophonePermissionsShowsAnAlert() throws Exception {
        logIn("me", "secret1", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_type_chat_video).performClick();
        main.findViewById(R.id.start_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The video search first asks for permissions under request code 11111; answering with
        // every permission denied must end in the alert below.
        assertEquals(11111, request.requestCode);
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(11111, request.requestedPermissions, denied);
        settle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You need to enable video camera and microphone permissions to use this feature.",
                shadowOf(alert).getMessage().toString());
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNull(intent.getComponent()); // only the permission requests, no search
        }
    }

    @Test
    public void matchedVideoScreenCallsInTheChatRoomOrSkipsToANewSearch() throws Exception {
        MatchedVideoActivity matched = match(R.id.button_type_chat_video, "startConversationVideo.php", MatchedVideoActivity.class);
        String chatId = poll("startConversationVideo.php", 0).getJSONObject("content").getJSONObject("chat").getString("id");
        final ImageView avatar = (ImageView) matched.findViewById(R.id.matchedvideo_avatar_imageview);
        // The avatar is cut to a circle only after it loads, so the test waits before comparing
        // pixels.
        waitFor(() -> isCircle(avatar.getDrawable()));
        // anna signed up as a woman without a photo
        assertEquals(centre(BitmapFactory.decodeResource(app.getResources(), R.drawable.gender_woman)), centre(((BitmapDrawable) avatar.getDrawable()).getBitmap()));
        matched.findViewById(R.id.matchedvideo_start_button).performClick();
        Intent call = started(CallActivity.class);
        // The call is placed in a room named by the chat id, with the partner's id, not the user's
        // own.
        assertEquals(chatId, call.getStringExtra("org.bradarex.apprtc.ROOMID"));
        assertEquals(partner.getString("id"), call.getStringExtra("org.bradarex.apprtc.USERID"));
        assertTrue(call.getBooleanExtra("org.bradarex.apprtc.ISLIVECHAT", false));

        // Turned before Skip: recreated from its saved state
        MatchedVideoActivity again = Robolectric.buildActivity(MatchedVideoActivity.class, matched.getIntent()).setup().recreate().get();
        again.findViewById(R.id.matchedvideo_skip_button).performClick();
        waitFor(() -> Boolean.TRUE.equals(closedMark(chatId)));
        started(MatchingVideoActivity.class);
    }

    @Test
    public void textSearchGivesUpAfterThirtyPollsAndLeavesTheQueue() throws Exception {
        MatchingTextActivity matching = search(R.id.button_type_chat_text, MatchingTextActivity.class);
        screenshot(matching, "matching-text");
        long start = SystemClock.uptimeMillis();
        // Each round moves the main looper's clock by one second and sleeps 40 ms of real time, so
        // background requests can answer. The loop stops when the screen finishes, capped at 200
        // rounds.
        for (int i = 0; i < 200 && !matching.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(40);
        }
        assertTrue(matching.isFinishing());
        // More than 31 seconds of looper time must pass before the search gives up.
        assertTrue(SystemClock.uptimeMillis() - start > 31000);
        assertEquals("We weren't able to find the right match for you. Please retry.", ShadowToast.getTextOfLatestToast());
        // If the app were still queued, this poll would pair the partner with it; nomatch shows it
        // left.
        assertEquals("nomatch", poll("startConversationNew.php", 0).getString("result"));
    }

    @Test
    public void searchesEndWithAnErrorWhenTheServerAnswersAnErrorPage() throws Exception {
        backend.errorPageFor = "startConversationNew";
        MatchingTextActivity text = search(R.id.button_type_chat_text, MatchingTextActivity.class);
        waitFor(text::isFinishing);
        assertEquals("There has been an error during the operation, please retry.", ShadowToast.getTextOfLatestToast());

        backend.errorPageFor = "startConversationVideo";
        // Clears toasts, so the check below reads the video search's own message.
        ShadowToast.reset();
        ActivityController<MatchingVideoActivity> video = Robolectric.buildActivity(MatchingVideoActivity.class,
                new Intent(app, MatchingVideoActivity.class).putExtra("typeSelected", 1)).setup();
        waitFor(video.get()::isFinishing);
        assertEquals("There has been an error during the operation, please retry.", ShadowToast.getTextOfLatestToast());
        // Reads the private count timer by reflection; after destroy, its Future must be
        // cancelled.
        Field countTimer = MatchingVideoActivity.class.getDeclaredField("updateUsersCountTimer");
        countTimer.setAccessible(true);
        video.pause().stop().destroy();
        assertTrue(((Future<?>) countTimer.get(video.get())).isCancelled());
    }

    @Test
    public void unpaidGenderSearchGetsAFakeMatchOnlyWhenRandomProfilesAreEnabled() throws Exception {
        logIn("me", "secret1", 0);
        shadowOf(app).grantPermissions(PERMISSIONS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.woman_button).performClick();
        main.findViewById(R.id.start_button).performClick();
        started(PremiumActivity.class);

        backend.randomEnabled = 1;
        // A pause and resume makes the main screen read the new random-profile setting.
        controller.pause().resume();
        waitFor(() -> prefs().getBoolean("random_enabled", false));
        main.findViewById(R.id.start_button).performClick();
        recreated(MatchingTextActivity.class);
        MatchedTextActivity text = awaitStart(MatchedTextActivity.class);
        // The fake partner's name comes from the woman list, and Start sends the user to premium
        // instead of a chat.
        assertTrue(names("woman").contains(((TextView) text.findViewById(R.id.matchedtext_username)).getText().toString()));
        text.findViewById(R.id.matchedtext_start_button).performClick();
        started(PremiumActivity.class);

        // Resets the stored ad counter so this Start tap opens the search rather than an
        // interstitial.
        prefs().edit().putInt("interstitialCount", 0).commit();
        main.findViewById(R.id.button_type_chat_video).performClick();
        main.findViewById(R.id.man_button).performClick();
        main.findViewById(R.id.start_button).performClick();
        recreated(MatchingVideoActivity.class);
        MatchedVideoActivity video = awaitStart(MatchedVideoActivity.class);
        assertTrue(names("man").contains(((TextView) video.findViewById(R.id.matchedvideo_username)).getText().toString()));
        video.findViewById(R.id.matchedvideo_start_button).performClick();
        started(PremiumActivity.class);
    }

    @Test
    public void manSearchingForWomenIsMatchedWithAWomanNotWithAMan() throws Exception {
        logIn("me", "secret1", 0);
        // A paid man: the backend flag, the stored profilePaid and a completed purchase are all
        // set before launch.
        backend.setPaid("me", true);
        prefs().edit().putInt("profilePaid", 1).commit();
        store.getBuyIntent(3, app.getPackageName(), app.getString(R.string.product1_sku), "subs", "");
        store.completePurchase("token");
        JSONObject man = signUp("bob", "secret3", 0);
        partner = signUp("anna", "secret2", 1);
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.woman_button).performClick();
        main.findViewById(R.id.start_button).performClick();
        assertFalse(next(MatchingTextActivity.class).getIntent().getBooleanExtra("fakeMatch", true));

        // Bob, a man, searches with the same value 0 the partner uses to search everyone; he must
        // not be paired with "me", who looks for women.
        assertEquals("nomatch", post("startConversationNew.php", "id", man.getString("id"), "password", "secret3", "gender", "0").getString("result"));
        for (int i = 0; i < 3; i++) {
            settle(); // the app polls for women while bob waits: neither side is matched
        }
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertEquals("nomatch", post("startConversationNew.php", "id", man.getString("id"), "password", "secret3", "gender", "0").getString("result"));
        // Bob leaves the queue, so anna's poll can only be paired with "me".
        post("deleteConversation.php", "id", man.getString("id"), "password", "secret3");
        poll("startConversationNew.php", 0);
        MatchedTextActivity matched = awaitStart(MatchedTextActivity.class);
        assertEquals("anna", ((TextView) matched.findViewById(R.id.matchedtext_username)).getText().toString());
    }

    /** Logged in as "me" (a man), taps the chat type and Start (everyone) on the main screen. */
    private <T extends Activity> T search(int typeButton, Class<T> matching) throws Exception {
        logIn("me", "secret1", 0);
        partner = signUp("anna", "secret2", 1);
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(typeButton).performClick();
        main.findViewById(R.id.start_button).performClick();
        return next(matching);
    }

    /** The search above, while the partner searches everyone at the same time, up to the matched screen. */
    private <T extends Activity> T match(int typeButton, String endpoint, Class<T> matched) throws Exception {
        // The search screen follows the chosen type: text or video.
        Class<? extends Activity> matching = typeButton == R.id.button_type_chat_text ? MatchingTextActivity.class : MatchingVideoActivity.class;
        search(typeButton, matching);
        // The partner's first poll answers nomatch; the pairing comes on a later poll by the app,
        // after which it starts the matched screen.
        assertEquals("nomatch", poll(endpoint, 0).getString("result"));
        return awaitStart(matched);
    }

    private JSONObject poll(String endpoint, int gender) throws Exception {
        return post(endpoint, "id", partner.getString("id"), "password", "secret2", "gender", "" + gender);
    }

    /** The search screen the app asked for last, turned while it waits: recreated from its saved state. */
    private void recreated(Class<? extends Activity> expected) {
        // Rebuilds the screen from the intent the app started, then recreates it, as after a
        // rotation.
        Robolectric.buildActivity(expected, started(expected)).setup().recreate();
    }

    private <T extends Activity> T awaitStart(final Class<T> expected) throws Exception {
        // Waits without taking the intent off the queue, so next can still read it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return next(expected);
    }

    private Intent started(Class<?> expected) {
        // Takes the next started intent and fails unless it targets the expected class.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Object closedMark(String chatId) {
        // Skip marks the chat as closed under closed/<chatId>; the tests wait for true there.
        return FirebaseDatabase.getInstance().getReference().child("closed").child(chatId).readValue();
    }

    /** A picture cut to a circle: transparent corners, opaque centre. */
    private static boolean isCircle(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // The top byte is alpha: a transparent corner gives 0 and an opaque centre gives 255, for
        // example 0xFF336699 >>> 24 = 255.
        return bitmap.getPixel(0, 0) >>> 24 == 0 && centre(bitmap) >>> 24 == 255;
    }

    private static int centre(Bitmap bitmap) {
        // Integer division picks the middle pixel, for example (50, 50) in a 101 by 101 picture.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private ArrayList<String> names(String list) {
        ArrayList<String> names = new ArrayList<>();
        // Reads whitespace-separated names from the man list, or from the woman list for any other
        // argument.
        Scanner scanner = new Scanner(app.getResources().openRawResource(list.equals("man") ? R.raw.man : R.raw.woman));
        while (scanner.hasNext()) {
            names.add(scanner.next());
        }
        return names;
    }
}
