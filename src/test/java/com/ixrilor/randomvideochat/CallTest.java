/*
 * Runs a video call from start to finish. call() signs two users up, matches them for video
 * through the backend, taps Start on the matched video screen, and expects CallActivity to be the
 * next screen, with the chat id doubling as the room name. The tests then check three things: the
 * app's call mark under video/<room> through mark(), the room server through join() posted as an
 * extra client, and the dialogs through message() and clickPositive(). call() fills me, partner
 * and room, so every other helper must run after it.
 */
package com.ixrilor.randomvideochat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.bradarex.apprtc.CallActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video call (org.bradarex.apprtc.CallActivity and CallFragment), entered from the matched
 * video screen; the partner is played over HTTP (matching, the room server) and read in the Firebase stand-in.
 */
public class CallTest extends AppTestCase {

    /**
     * Filled by call() in each test and read by join(), mark() and messages(); they are unset
     * until call() runs.
     */
    private JSONObject me, partner;
    private String room;

    @Test
    public void videoCallJoinsTheRoomMarksTheCallAndStopHangsUp() throws Exception {
        final CallActivity call = call();
        final View calling = call.findViewById(R.id.calling_layout);
        // waitFor runs the main looper in 20 ms steps for up to ten seconds until the calling
        // overlay is gone.
        waitFor(() -> calling.getVisibility() == View.GONE);
        assertEquals("anna", ((TextView) call.findViewById(R.id.username)).getText().toString());
        // The mark written under video/<room> carries the partner's id as user_id, the one being
        // called.
        assertEquals(partner.getString("id"), ((Map<?, ?>) mark()).get("user_id"));
        // The app already holds one seat, so the first extra client gets SUCCESS and the second
        // finds the room FULL.
        assertEquals("SUCCESS", join().getString("result"));
        assertEquals("FULL", join().getString("result"));

        ImageButton mic = (ImageButton) call.findViewById(R.id.button_call_toggle_mic);
        mic.performClick();
        // The two drawables are matched by constant state because each getDrawable call builds a
        // new drawable for the same resource.
        assertSame(call.getResources().getDrawable(R.drawable.audio_off).getConstantState(), mic.getDrawable().getConstantState());
        mic.performClick();
        assertSame(call.getResources().getDrawable(R.drawable.audio_on).getConstantState(), mic.getDrawable().getConstantState());
        screenshot(call, "call");

        call.findViewById(R.id.button_stop).performClick();
        assertTrue(call.isFinishing());
        // Hanging up must remove the mark; settle then gives the room server time to drop the
        // app's seat, so a new join succeeds again.
        waitFor(() -> mark() == null);
        settle();
        assertEquals("SUCCESS", join().getString("result"));
    }

    @Test
    public void backHangsUpAsStopDoes() throws Exception {
        final CallActivity call = call();
        waitFor(() -> mark() != null);
        call.onBackPressed();
        assertTrue(call.isFinishing());
        waitFor(() -> mark() == null);
        settle();
        // No other client joined in this test, so after the hang-up the room is empty and the next
        // joiner is the initiator.
        assertEquals("true", join().getJSONObject("params").getString("is_initiator"));
    }

    @Test
    public void reportAndBlockFromTheCall() throws Exception {
        final CallActivity call = call();
        waitFor(() -> mark() != null);
        call.findViewById(R.id.button_report).performClick();
        // Item 0 of the report list sends a report and keeps the call open; item 4 below is the
        // block action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> "Your report has been sent successfully.".equals(message()));
        clickPositive();
        assertFalse(call.isFinishing());

        // The matched chat is in me's list before blocking, and the block removes it.
        assertEquals(1, messages().length());
        call.findViewById(R.id.button_report).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        // settle lets the block confirmation appear before its positive button is pressed.
        settle();
        clickPositive();
        waitFor(() -> "This user has been blocked, he won't be able to bother you anymore.".equals(message()));
        assertEquals(0, messages().length());
        clickPositive();
        assertTrue(call.isFinishing());
        waitFor(() -> mark() == null);
    }

    @Test
    public void fullRoomShowsTheErrorAndCloses() throws Exception {
        // The two clients joined in advance fill the room, so the app's own join fails.
        final CallActivity call = call(2);
        waitFor(() -> "There has been an error during the operation, please retry.".equals(message()));
        assertEquals(View.VISIBLE, call.findViewById(R.id.calling_layout).getVisibility());
        clickPositive();
        assertTrue(call.isFinishing());
        // A failed join leaves no mark behind.
        assertNull(mark());
    }

    private CallActivity call() throws Exception {
        return call(0);
    }

    /** "me" and anna are matched for video; others already in the room; Start on the matched screen. */
    private CallActivity call(int othersInRoom) throws Exception {
        me = logIn("me", "secret1", 0);
        partner = signUp("anna", "secret2", 1);
        // anna searches first, so me's search finds her waiting and returns the chat used below.
        post("startConversationVideo.php", "id", partner.getString("id"), "password", "secret2", "gender", "0");
        JSONObject chat = post("startConversationVideo.php", "id", me.getString("id"), "password", "secret1", "gender", "0").getJSONObject("content");
        room = chat.getJSONObject("chat").getString("id");
        for (int i = 0; i < othersInRoom; i++) {
            join();
        }
        // These are the extras MatchedVideoActivity is started with once a match is found.
        Intent matched = new Intent(app, MatchedVideoActivity.class).putExtra("currentChat", chat.toString())
                .putExtra("typeSelected", 1).putExtra("genderSelected", 0).putExtra("fakeMatch", false);
        Robolectric.buildActivity(MatchedVideoActivity.class, matched).setup().get()
                .findViewById(R.id.matchedvideo_start_button).performClick();
        // next() fails unless the last started activity is CallActivity, and then builds it from
        // that intent.
        return next(CallActivity.class);
    }

    /** Another client joining the room on the room server. */
    private JSONObject join() throws Exception {
        // Sends an empty form POST; the answer holds result and, on success, params such as
        // is_initiator.
        return post("apprtc/join/" + room);
    }

    private Object mark() {
        // Null when nothing is stored at video/<room>.
        return FirebaseDatabase.getInstance().getReference().child("video").child(room).readValue();
    }

    /** The latest dialog's positive button; AlertDialog hands the click on through the main looper. */
    private static void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null while no dialog exists or the latest one has no message, so waitFor can poll it
        // before any dialog is shown.
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private JSONArray messages() throws Exception {
        // Returns the first page of me's chats as the backend lists them, at most ten.
        return post("getMessagesList.php", "id", me.getString("id"), "password", "secret1", "page", "0", "max_results", "10").getJSONArray("content");
    }
}
