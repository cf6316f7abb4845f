/*
 * Tests the live and saved text chat (ChatTextActivity) and the screen shown after a chat ends
 * (ClosedTextActivity) against the backend and the in-test Firebase. users() logs alice in as the
 * device user and signs bobby up before each test, and most tests build a real chat with match().
 * The partner is played by writing straight into Firebase paths (chats/<id>/messages, typing/,
 * video/, badges/) or by posting to the backend. Results are read from the list adapter, the
 * latest dialog, the next started activity and the backend's chat list. The paid state is kept in
 * two places, the profilePaid preference and the backend's record, and the tests set them
 * separately to reach each premium gate.
 */
package com.ixrilor.randomvideochat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.bradarex.apprtc.CallActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live text chat and the chat closed screen, and the rules they rest on. */
public class ChatTest extends AppTestCase {

    /**
     * Filled by users() before each test: alice's profile in me and bobby's in bob.
     */
    private JSONObject me, bob;

    @Before
    public void users() throws Exception {
        me = logIn("alice", "secret1", 0);
        // bobby exists only on the backend; the device is logged in as alice.
        bob = signUp("bobby", "secret2", 1);
    }

    /** A real match: bob searches, alice searches and gets the chat MatchedTextActivity hands on. */
    private JSONObject match() throws Exception {
        // bob searches before alice, so alice's search finds him waiting and its answer carries
        // the chat; the answer to bob's second search is not used.
        post("startConversationNew.php", "id", bob.getString("id"), "password", "secret2", "gender", "0");
        JSONObject chat = post("startConversationNew.php", "id", me.getString("id"), "password", "secret1", "gender", "0").getJSONObject("content");
        post("startConversationNew.php", "id", bob.getString("id"), "password", "secret2", "gender", "0");
        return chat;
    }

    private ChatTextActivity open(JSONObject chat, boolean live) throws Exception {
        return screen(chat, live).get();
    }

    private ActivityController<ChatTextActivity> screen(JSONObject chat, boolean live) throws Exception {
        Intent intent = new Intent(app, ChatTextActivity.class).putExtra("currentChat", chat.toString()).putExtra("isLiveChat", live);
        // settle after setup lets the screen's first backend and Firebase callbacks arrive before
        // a test acts on it.
        ActivityController<ChatTextActivity> screen = Robolectric.buildActivity(ChatTextActivity.class, intent).setup();
        settle();
        return screen;
    }

    private static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /**
     * Formats the current time plus the offset in GMT as yyyy-MM-dd HH:mm:ss; an offset of 120000
     * gives a time two minutes ahead.
     */
    private static String gmt(long offsetMillis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    /** A message as the partner's app writes it into chats/<id>/messages. */
    private void partnerWrites(String chatId, Object type, String text, String picture, long offsetMillis) throws Exception {
        // type is an Object so a test can store a long (0L), a string ("1") or an empty string and
        // check that the screen reads each one.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_id", bob.getString("id"));
        m.put("recipient_id", me.getString("id"));
        m.put("message", text);
        m.put("picture", picture);
        m.put("time", gmt(offsetMillis));
        m.put("type", type);
        // push() adds a new child with a fresh key, as a sender appending a message would.
        db("chats/" + chatId + "/messages").push().setValue(m);
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.edittext_message)).setText(text);
        chat.findViewById(R.id.button_send_message).performClick();
    }

    private static View row(Activity chat, int position) {
        ListView list = (ListView) chat.findViewById(R.id.listview_messages);
        // The row is built from the adapter instead of read from the list's children, so it is
        // available before the list is laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // Null when the view is hidden, so a test can tell a missing time or text from an empty
        // one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static int count(Activity chat) {
        return ((ListView) chat.findViewById(R.id.listview_messages)).getAdapter().getCount();
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String started() {
        // getNextStartedActivity removes the intent it returns, so each start is reported once;
        // null when nothing was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private ClosedTextActivity closedScreen(JSONObject chat) {
        // closedByYou is true, as when alice ended the chat herself.
        Intent intent = new Intent(app, ClosedTextActivity.class).putExtra("currentChat", chat.toString()).putExtra("closedByYou", true);
        return Robolectric.buildActivity(ClosedTextActivity.class, intent).setup().get();
    }

    /** Alice's chats as the backend lists them (first page). */
    private JSONArray myChats() throws Exception {
        return post("getMessagesList.php", "id", me.getString("id"), "password", "secret1", "page", "0", "max_results", "20").getJSONArray("content");
    }

    private String isChatOnServer() throws Exception {
        // Reads is_chat from the first listed chat; each test that calls this has created one
        // chat, which is therefore at index 0.
        return myChats().getJSONObject(0).getJSONObject("chat").getString("is_chat");
    }

    /** The first report the backend received, as "reporter reported type". */
    private String firstReport() {
        List<String[]> reports = backend.reports();
        // Each report is a string array; joined with spaces it reads, for example, "<alice id>
        // <bob id> 0".
        return reports.isEmpty() ? null : String.join(" ", reports.get(0));
    }

    private static void tap(View view, float x, float y) {
        // A down and an up at the same point, 10 ms apart, are handled by the view as a single
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void liveChatSendsAndShowsMessagesWithDateRowsAndPartnerBadge() throws Exception {
        JSONObject matched = match();
        final String id = matched.getJSONObject("chat").getString("id");
        final ChatTextActivity chat = open(matched, true);
        send(chat, "Hello Bob");
        // Waits until the adapter holds the sent message before reading it back.
        waitFor(() -> count(chat) == 1);
        // messages holds one child keyed by a push id, so its first value is alice's message.
        Map<?, ?> mine = (Map<?, ?>) ((Map<?, ?>) db("chats/" + id + "/messages").readValue()).values().iterator().next();
        assertEquals("Hello Bob", mine.get("message"));
        assertEquals(me.getString("id"), mine.get("user_id"));
        // bob's unread badge for this chat is stored as the string "1".
        assertEquals("1", db("badges/" + bob.getString("id") + "/" + id).readValue());
        assertEquals("Hello Bob", text(row(chat, 0), R.id.message));
        assertTrue(text(row(chat, 0), R.id.time).startsWith("Today "));

        // The first reply is two minutes after alice's message, within five minutes, so row 1 gets
        // no time; the second is six minutes after the first reply, so row 2 shows one again.
        partnerWrites(id, 0L, "Hi Alice", "", 2 * 60000);
        partnerWrites(id, 0L, "Still there?", "", 8 * 60000);
        waitFor(() -> count(chat) == 3);
        assertEquals("Hi Alice", text(row(chat, 1), R.id.message));
        assertNull(text(row(chat, 1), R.id.time));
        assertEquals("Still there?", text(row(chat, 2), R.id.message));
        assertTrue(text(row(chat, 2), R.id.time).startsWith("Today "));

        send(chat, "Yes");
        waitFor(() -> count(chat) == 4);
        // A second message from alice raises bob's badge to "2".
        assertEquals("2", db("badges/" + bob.getString("id") + "/" + id).readValue());
        screenshot(chat, "chat-live");
    }

    @Test
    public void liveChatWritesMyTypingShowsPartnerTypingAndReconnectingBanner() throws Exception {
        // MainActivity connects to Firebase first, so Common.connectedToFirebase is already true
        // when the chat opens.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> Common.connectedToFirebase);
        JSONObject matched = match();
        // bob's typing flag sits at typing/<bob id>/<chat id>; alice's sits at the same path under
        // her own id.
        String typingPath = "typing/" + bob.getString("id") + "/" + matched.getJSONObject("chat").getString("id");
        DatabaseReference myTyping = db("typing/" + me.getString("id") + "/" + matched.getJSONObject("chat").getString("id"));
        ActivityController<ChatTextActivity> screen = screen(matched, true);
        ChatTextActivity chat = screen.get();
        final View typing = chat.findViewById(R.id.typing_layout), banner = chat.findViewById(R.id.disconnected_layout);
        assertEquals(View.GONE, typing.getVisibility());
        db(typingPath).setValue(true);
        waitFor(() -> typing.getVisibility() == View.VISIBLE);
        assertEquals("bobby is typing", ((TextView) chat.findViewById(R.id.typing_textview)).getText().toString());
        db(typingPath).removeValue();
        waitFor(() -> typing.getVisibility() == View.GONE);

        // My own flag follows the message box, goes while the screen is left and comes back with it.
        EditText box = (EditText) chat.findViewById(R.id.edittext_message);
        box.setText("Let me think about");
        assertEquals(true, myTyping.readValue());
        box.setText("");
        assertNull(myTyping.readValue());
        box.setText("Let me think about");
        screen.pause();
        assertNull(myTyping.readValue());
        screen.resume();
        waitFor(() -> Boolean.TRUE.equals(myTyping.readValue()));

        // Setting .info/connected to false acts as a dropped connection and brings up the
        // reconnecting banner; setting it back to true hides the banner.
        db(".info/connected").setValue(false);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        screenshot(chat, "chat-reconnecting");
        db(".info/connected").setValue(true);
        waitFor(() -> banner.getVisibility() == View.GONE);
    }

    @Test
    public void liveChatEndsOnEndTapOrWhenThePartnerCloses() throws Exception {
        JSONObject first = match();
        final String firstId = first.getJSONObject("chat").getString("id");
        ChatTextActivity chat = open(first, true);
        chat.findViewById(R.id.button_stop).performClick();
        assertTrue(chat.isFinishing());
        // peek leaves the intent in place for next(), which checks that it is the closed screen
        // and starts it.
        assertTrue(shadowOf(app).peekNextStartedActivity().getBooleanExtra("closedByYou", false));
        ClosedTextActivity closed = next(ClosedTextActivity.class);
        assertEquals("bobby", ((TextView) closed.findViewById(R.id.username)).getText().toString());
        // Ending the chat sets closed/<chat id> to true in Firebase.
        waitFor(() -> Boolean.TRUE.equals(db("closed/" + firstId).readValue()));
        screenshot(closed, "chat-closed");

        JSONObject second = match();
        final ChatTextActivity chat2 = open(second, true);
        // bob closes the second chat through the backend, so the open screen must finish by itself
        // with closedByYou false.
        post("setConversationClosed.php", "id", bob.getString("id"), "password", "secret2", "chat_id", second.getJSONObject("chat").getString("id"));
        waitFor(chat2::isFinishing);
        assertFalse(shadowOf(app).peekNextStartedActivity().getBooleanExtra("closedByYou", true));
        next(ClosedTextActivity.class);
    }

    @Test
    public void liveChatReportsAndBlocksThePartner() throws Exception {
        ChatTextActivity chat = open(match(), true);
        chat.findViewById(R.id.button_report).performClick();
        shadowOf(alert()).clickOnItem(0);
        waitFor(() -> "Your report has been sent successfully.".equals(shadowOf(alert()).getMessage()));
        assertEquals("Success!", shadowOf(alert()).getTitle());
        // The report holds reporter, reported and the chosen type; list item 0 is sent as type 0.
        assertEquals(me.getString("id") + " " + bob.getString("id") + " 0", firstReport());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Reporting does not save the chat on the server; is_chat stays "0".
        assertEquals("0", isChatOnServer());
        chat.findViewById(R.id.button_report).performClick();
        // Item 4 first opens a confirmation titled Block user, and nothing is sent until it is
        // accepted.
        shadowOf(alert()).clickOnItem(4);
        assertEquals("Block user", shadowOf(alert()).getTitle());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "This user has been blocked, he won't be able to bother you anymore.".equals(shadowOf(alert()).getMessage()));
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(chat::isFinishing);
        // Blocking removes the chat from alice's list.
        assertEquals(0, myChats().length());
    }

    @Test
    public void liveChatSendsCameraPictureThatOpensFullScreen() throws Exception {
        JSONObject matched = match();
        final ChatTextActivity chat = open(matched, true);
        // A 1200x900 JPEG is written to Common.tmpFilePath, the file the camera result is taken
        // from.
        Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff1e8cc8);
        FileOutputStream out = new FileOutputStream(Common.tmpFilePath);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        chat.findViewById(R.id.button_send_image).performClick();
        // The send image button opens a popup menu whose first entry is the camera.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals("Take picture from Camera", menu.getAdapter().getItem(0).toString());
        // The host has no camera (nor the media scanner its file:// output needs): the picture is
        // handed back as the camera app would leave it.
        chat.onActivityResult(Common.PICK_IMAGE_FROM_CAMERA, Activity.RESULT_OK, null);
        waitFor(() -> count(chat) == 1);

        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) db("chats/" + matched.getJSONObject("chat").getString("id") + "/messages").readValue()).values().iterator().next();
        // A picture message has type 1, no visible text, and a file: URL pointing to a non-empty
        // local file.
        assertEquals(1L, sent.get("type"));
        String url = (String) sent.get("picture");
        assertTrue(url, url.startsWith("file:") && new File(android.net.Uri.parse(url).getPath()).length() > 0);
        View row = row(chat, 0);
        assertNull(text(row, R.id.message));
        assertEquals(View.VISIBLE, row.findViewById(R.id.picture).getVisibility());

        final ListView list = (ListView) chat.findViewById(R.id.listview_messages);
        // Waits until the list has laid out its row and the image has been loaded into it, so the
        // screenshot shows the picture.
        waitFor(() -> list.getChildCount() == 1 && ((ImageView) list.getChildAt(0).findViewById(R.id.picture)).getDrawable() != null);
        screenshot(chat, "chat-picture");
        row.findViewById(R.id.picture).performClick();
        final Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        // The full-screen dialog's content view holds a PhotoView as its first child.
        final PhotoView photoView = (PhotoView) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> photoView.getDrawable() != null && photoView.getWidth() > 0);
        // A tap in the middle of the picture keeps the dialog open; the tap near the corner below
        // closes it.
        tap(photoView, photoView.getWidth() / 2f, photoView.getHeight() / 2f);
        assertTrue(full.isShowing());
        tap(photoView, 5, 5);
        assertFalse(full.isShowing());
    }

    @Test
    public void incomingCallBannerAndVideoButtonFollowThePremiumGate() throws Exception {
        // These permissions are granted up front; with them, an unpaid tap on the video button
        // still goes to PremiumActivity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JSONObject matched = match();
        String id = matched.getJSONObject("chat").getString("id");
        ChatTextActivity chat = open(matched, true);
        chat.findViewById(R.id.button_video).performClick();
        assertEquals(PremiumActivity.class.getName(), started());

        // A call record under video/<chat id> whose user_id is alice's own id, as the mark a
        // caller writes names the one being called.
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("user_id", me.getString("id"));
        call.put("time", gmt(0));
        db("video/" + id).setValue(call);
        final View banner = chat.findViewById(R.id.layout_incomingvideo);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) chat.findViewById(R.id.button_incomingvideo)).getText().toString().startsWith("bobby is calling you."));
        screenshot(chat, "chat-incoming-call");
        // Answering needs no premium: the banner opens CallActivity with the chat id as the room
        // id while alice is still unpaid.
        chat.findViewById(R.id.button_incomingvideo).performClick();
        Intent room = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(id, room.getStringExtra("org.bradarex.apprtc.ROOMID"));

        db("video/" + id).removeValue();
        settle();
        // Only the profilePaid preference is set to 1 here, and that is enough for the video
        // button to open the call.
        prefs().edit().putInt("profilePaid", 1).commit();
        chat.findViewById(R.id.button_video).performClick();
        assertEquals(CallActivity.class.getName(), started());
    }

    @Test
    public void mustShowDateForMissingTimesAndGapsOverFiveMinutes() throws Exception {
        ChatTextActivity chat = open(match(), true);
        // An empty or null time on either side always shows the date.
        assertTrue(chat.mustShowDate("", "2024-05-01 12:00:00"));
        assertTrue(chat.mustShowDate(null, "2024-05-01 12:00:00"));
        assertTrue(chat.mustShowDate("2024-05-01 12:00:00", null));
        // A gap of 4:59 or exactly 5:00 shows no date, and 5:01 does.
        assertFalse(chat.mustShowDate("2024-05-01 12:00:00", "2024-05-01 12:04:59"));
        assertFalse(chat.mustShowDate("2024-05-01 12:00:00", "2024-05-01 12:05:00"));
        assertTrue(chat.mustShowDate("2024-05-01 12:00:00", "2024-05-01 12:05:01"));
        // A later time followed by an earlier one shows the date, and so do 23:59 to 00:05 across
        // midnight, six minutes apart.
        assertTrue(chat.mustShowDate("2024-05-01 12:05:01", "2024-05-01 12:00:00"));
        assertTrue(chat.mustShowDate("2024-04-30 23:59:00", "2024-05-01 00:05:00"));
        // A time that cannot be parsed gives false.
        assertFalse(chat.mustShowDate("yesterday", "2024-05-01 12:00:00"));
    }

    @Test
    public void savedChatShowsEarlierMessagesAndReadsStringTypes() throws Exception {
        JSONObject matched = match();
        String id = matched.getJSONObject("chat").getString("id");
        // Three messages are written before any screen opens, with type stored as the string "1",
        // an empty string and the long 0.
        partnerWrites(id, "1", "", BASE + "avatars/none.jpg", 0);
        partnerWrites(id, "", "Typed as empty", "", 0);
        partnerWrites(id, 0L, "Plain", "", 0);
        ChatTextActivity live = open(matched, true);
        settle();
        // A live screen does not show messages that were already there.
        assertEquals(0, count(live));

        // The saved screen loads all three: type "1" shows as a picture, while the empty type and
        // 0 both show as text.
        final ChatTextActivity chat = open(matched, false);
        waitFor(() -> count(chat) == 3);
        assertNull(text(row(chat, 0), R.id.message));
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.picture).getVisibility());
        assertEquals("Typed as empty", text(row(chat, 1), R.id.message));
        assertEquals("Plain", text(row(chat, 2), R.id.message));
        // Saved chats hide the stop bar.
        assertEquals(View.GONE, chat.findViewById(R.id.layout_stop).getVisibility());

        // The next saved chat opened takes the messages listener over.
        open(match(), false);
        partnerWrites(id, 0L, "Later", "", 0);
        settle();
        // The first saved screen no longer receives the new message, so its count stays at 3.
        assertEquals(3, count(chat));
    }

    @Test
    public void premiumGatesForWritingInSavedConversations() throws Exception {
        JSONObject matched = match();
        String messages = "chats/" + matched.getJSONObject("chat").getString("id") + "/messages";
        ChatTextActivity chat = open(matched, false);
        // Writing in an unsaved chat while unpaid sends alice to PremiumActivity and closes the
        // chat; the same holds for the image button, and nothing reaches Firebase.
        send(chat, "Shall we talk?");
        assertEquals(PremiumActivity.class.getName(), started());
        assertTrue(chat.isFinishing());
        chat = open(matched, false);
        chat.findViewById(R.id.button_send_image).performClick();
        assertEquals(PremiumActivity.class.getName(), started());
        assertTrue(chat.isFinishing());
        assertNull(db(messages).readValue());

        // With both the backend and the preference set to paid, the send goes through and the chat
        // is saved on the server (is_chat "1").
        backend.setPaid("alice", true);
        prefs().edit().putInt("profilePaid", 1).commit();
        final ChatTextActivity paid = open(matched, false);
        send(paid, "Shall we talk?");
        waitFor(() -> count(paid) == 1);
        waitFor(() -> "1".equals(isChatOnServer()));

        // Once the chat's is_chat is "1", an unpaid user can write in it and is not sent to
        // premium.
        prefs().edit().putInt("profilePaid", 0).commit();
        matched.getJSONObject("chat").put("is_chat", "1");
        final ChatTextActivity saved = open(matched, false);
        send(saved, "Still free to write");
        waitFor(() -> count(saved) == 2);
        assertNull(started());
    }

    @Test
    public void closedScreenGoesBackOrStartsASavedChat() throws Exception {
        JSONObject matched = match();
        ClosedTextActivity closed = closedScreen(matched);
        // Find new conversation only closes the screen.
        closed.findViewById(R.id.findnewconversation_button).performClick();
        assertTrue(closed.isFinishing());

        // When both records say paid, Start permanent chat saves the chat on the server and opens
        // it in saved mode without the stop bar.
        backend.setPaid("alice", true);
        prefs().edit().putInt("profilePaid", 1).commit();
        final ClosedTextActivity again = closedScreen(matched);
        again.findViewById(R.id.startpermanentchat_button).performClick();
        waitFor(again::isFinishing);
        Intent saved = shadowOf(app).peekNextStartedActivity();
        assertFalse(saved.getBooleanExtra("isLiveChat", true));
        assertEquals("1", new JSONObject(saved.getStringExtra("currentChat")).getJSONObject("chat").getString("is_chat"));
        ChatTextActivity chat = next(ChatTextActivity.class);
        assertEquals(View.GONE, chat.findViewById(R.id.layout_stop).getVisibility());
        assertEquals("1", isChatOnServer());
    }

    @Test
    public void closedScreenSendsUnpaidUsersToPremiumAndShowsServerErrors() throws Exception {
        JSONObject matched = match();
        ClosedTextActivity closed = closedScreen(matched);
        // The preference says unpaid, so the tap goes to premium at once without asking the
        // server.
        closed.findViewById(R.id.startpermanentchat_button).performClick();
        assertTrue(closed.isFinishing());
        assertEquals(PremiumActivity.class.getName(), started());

        // The preference now says paid but the backend does not, so the server refuses, the screen
        // goes to premium after the request, and is_chat stays "0".
        prefs().edit().putInt("profilePaid", 1).commit();
        final ClosedTextActivity notPaid = closedScreen(matched);
        notPaid.findViewById(R.id.startpermanentchat_button).performClick();
        waitFor(notPaid::isFinishing);
        assertEquals(PremiumActivity.class.getName(), started());
        assertEquals("0", isChatOnServer());

        // A wrong stored password makes the request fail: an Oops! dialog appears and the screen
        // stays open.
        prefs().edit().putString("profilePassword", "changed").commit();
        final ClosedTextActivity failing = closedScreen(matched);
        failing.findViewById(R.id.startpermanentchat_button).performClick();
        waitFor(() -> alert() != null && "Oops!".equals(shadowOf(alert()).getTitle()));
        assertFalse(failing.isFinishing());
        assertNull(started());

        // earlier is kept so the wait below needs a new dialog; errorPageFor makes the backend
        // answer startChat with an error page, after which the progress dialog must be closed.
        final AlertDialog earlier = alert();
        backend.errorPageFor = "startChat";
        closedScreen(matched).findViewById(R.id.startpermanentchat_button).performClick();
        waitFor(() -> alert() != earlier && "Oops!".equals(shadowOf(alert()).getTitle()));
        assertFalse(Common.progressDialog.isShowing());
    }

    @Test
    public void chatAndClosedScreensKeepTheirChatWhenRecreated() throws Exception {
        JSONObject matched = match();
        final String id = matched.getJSONObject("chat").getString("id");
        // recreate() rebuilds the activity as a rotation would; the screen must keep the chat from
        // its intent and stay in live mode.
        final ChatTextActivity chat = screen(matched, true).recreate().get();
        assertEquals("bobby", ((TextView) chat.findViewById(R.id.username)).getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_stop).getVisibility());
        send(chat, "Turned the phone");
        waitFor(() -> count(chat) == 1);
        assertNotNull(db("chats/" + id + "/messages").readValue());

        backend.setPaid("alice", true);
        prefs().edit().putInt("profilePaid", 1).commit();
        Intent intent = new Intent(app, ClosedTextActivity.class).putExtra("currentChat", matched.toString()).putExtra("closedByYou", true);
        // The closed screen is recreated too, and must still know the partner and save the chat
        // when its button is tapped.
        final ClosedTextActivity closed = Robolectric.buildActivity(ClosedTextActivity.class, intent).setup().recreate().get();
        assertEquals("bobby", ((TextView) closed.findViewById(R.id.username)).getText().toString());
        closed.findViewById(R.id.startpermanentchat_button).performClick();
        waitFor(closed::isFinishing);
        assertEquals("1", isChatOnServer());
    }
}
