package com.ixrilor.randomvideochat;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The messages list and the paging rules of MessagesAdapter. */
public class MessagesTest extends AppTestCase {

    private JSONObject me, bob, carol;

    @Before
    public void users() throws Exception {
        me = logIn("alice", "secret1", 0);
        bob = signUp("bobby", "secret2", 1);
        carol = signUp("carol", "secret3", 1);
    }

    /** A text match between the partner and alice, made over HTTP; returns the chat id. */
    private String chatWith(JSONObject partner, String password) throws Exception {
        post("startConversationNew.php", "id", partner.getString("id"), "password", password, "gender", "0");
        String id = post("startConversationNew.php", "id", me.getString("id"), "password", "secret1", "gender", "0")
                .getJSONObject("content").getJSONObject("chat").getString("id");
        post("startConversationNew.php", "id", partner.getString("id"), "password", password, "gender", "0");
        return id;
    }

    private MessagesActivity openMessages(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.navigation_menu_messages, 0);
        return next(MessagesActivity.class);
    }

    private static ListView list(MessagesActivity messages) {
        return (ListView) messages.findViewById(R.id.listview_messages);
    }

    private static MessagesAdapter adapter(MessagesActivity messages) {
        return (MessagesAdapter) list(messages).getAdapter();
    }

    private static int rowOf(MessagesActivity messages, String username) throws Exception {
        MessagesAdapter adapter = adapter(messages);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (!adapter.getItem(i).isLoader && adapter.getItem(i).json.getJSONObject("user").getString("username").equals(username)) {
                return i;
            }
        }
        return -1;
    }

    private static View row(MessagesActivity messages, int position) {
        return adapter(messages).getView(position, null, list(messages));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void messagesListLoadsTheNextPageWhenTheLoaderRowIsDrawn() throws Exception {
        for (int i = 0; i < 21; i++) {
            chatWith(bob, "secret2");
        }
        final MessagesActivity messages = openMessages(Robolectric.buildActivity(MainActivity.class).setup().get());
        final MessagesAdapter adapter = adapter(messages);
        waitFor(() -> adapter.getCount() == 21);
        settle();
        assertEquals(21, adapter.getCount());
        assertTrue(adapter.getItem(20).isLoader);
        assertEquals(1, adapter.hasNext);
        screenshot(messages, "messages-first-page");

        // Layout passes draw the loader row again and again before the next page arrives.
        row(messages, 20);
        row(messages, 20);
        list(messages).smoothScrollToPosition(20);
        waitFor(() -> adapter.getCount() == 22);
        settle();
        assertEquals(22, adapter.getCount());
        assertEquals(0, adapter.hasNext);
        assertTrue(adapter.getItem(21).isLoader);
        assertEquals(View.GONE, row(messages, 21).findViewById(R.id.loader_layout).getVisibility());
    }

    @Test
    public void messagesRowsShowUnreadBadgesDayTimesAndLocksAndOpenTheChat() throws Exception {
        final String bobChat = chatWith(bob, "secret2");
        String carolChat = chatWith(carol, "secret3");
        backend.setPaid("carol", true);
        post("startChat.php", "id", carol.getString("id"), "password", "secret3", "chat_id", carolChat, "friend_id", me.getString("id"));
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("user_id", carol.getString("id"));
        message.put("recipient_id", me.getString("id"));
        message.put("message", "See you tomorrow");
        message.put("time", gmt.format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L)));
        message.put("type", 0L);
        FirebaseDatabase.getInstance().getReference("chats/" + carolChat + "/messages").push().setValue(message);
        // bob's app counts three unread messages for alice
        FirebaseDatabase.getInstance().getReference("badges/" + me.getString("id") + "/" + bobChat).setValue("3");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Integer.valueOf(3).equals(Common.unreadMessagesHashMap.get(Integer.parseInt(bobChat))));
        final MessagesActivity messages = openMessages(main);
        waitFor(() -> adapter(messages).getCount() == 3);
        View bobRow = row(messages, rowOf(messages, "bobby")), carolRow = row(messages, rowOf(messages, "carol"));
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.badge).getVisibility());
        assertEquals("3", text(bobRow, R.id.badge));
        assertTrue(text(bobRow, R.id.time).startsWith("Today "));
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.lock).getVisibility());
        assertEquals(View.INVISIBLE, carolRow.findViewById(R.id.badge).getVisibility());
        assertTrue(text(carolRow, R.id.time).startsWith("Yesterday "));
        assertEquals("See you tomorrow", text(carolRow, R.id.message));
        assertEquals(View.INVISIBLE, carolRow.findViewById(R.id.lock).getVisibility());
        screenshot(messages, "messages-rows");

        int position = rowOf(messages, "carol");
        list(messages).performItemClick(carolRow, position, position);
        Intent chat = shadowOf(app).peekNextStartedActivity();
        assertFalse(chat.getBooleanExtra("isLiveChat", true));
        assertEquals("1", new JSONObject(chat.getStringExtra("currentChat")).getJSONObject("chat").getString("is_chat"));
        final ChatTextActivity saved = next(ChatTextActivity.class);
        final ListView chatList = (ListView) saved.findViewById(R.id.listview_messages);
        waitFor(() -> chatList.getAdapter().getCount() == 1);
    }

    @Test
    public void longPressBlocksTheUserAndReloadsWithoutTheirChat() throws Exception {
        chatWith(bob, "secret2");
        chatWith(carol, "secret3");
        final MessagesActivity messages = openMessages(Robolectric.buildActivity(MainActivity.class).setup().get());
        waitFor(() -> adapter(messages).getCount() == 3);
        ListView list = list(messages);
        int position = rowOf(messages, "bobby");
        backend.errorPageFor = "doBlock";
        list.getOnItemLongClickListener().onItemLongClick(list, row(messages, position), position, position);
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !Common.progressDialog.isShowing());
        backend.errorPageFor = null;
        list.getOnItemLongClickListener().onItemLongClick(list, row(messages, position), position, position);
        assertEquals("Block user", shadowOf(alert()).getTitle());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "This user has been blocked, he won't be able to bother you anymore.".equals(shadowOf(alert()).getMessage()));
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> adapter(messages).getCount() == 2 && rowOf(messages, "carol") == 0);
        assertEquals(-1, rowOf(messages, "bobby"));
    }

    @Test
    public void messagesWhileLoggedOutAskToRegisterFirst() throws Exception {
        prefs().edit().clear().commit();
        MessagesActivity messages = openMessages(Robolectric.buildActivity(MainActivity.class).setup().get());
        settle();
        assertEquals("Oops!", shadowOf(alert()).getTitle());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(messages.isFinishing());
        next(ProfileActivity.class);
    }

    @Test
    public void pagingShowsTheEmptyViewForNoChatsAndHidesTheLoaderOnTheLastPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final MessagesActivity empty = openMessages(main);
        waitFor(() -> adapter(empty).getCount() == 0);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_list_item).getVisibility());
        screenshot(empty, "messages-empty");

        chatWith(bob, "secret2");
        final MessagesActivity one = openMessages(main);
        waitFor(() -> adapter(one).getCount() == 2);
        assertEquals(0, adapter(one).hasNext);
        assertEquals(View.GONE, row(one, 1).findViewById(R.id.loader_layout).getVisibility());
        assertEquals(View.GONE, one.findViewById(R.id.empty_list_item).getVisibility());
    }
}
