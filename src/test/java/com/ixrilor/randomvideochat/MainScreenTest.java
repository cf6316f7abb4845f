/*
 * Drives the main screen through Robolectric. It covers its drawer entries, the banned screen, the
 * unread-messages badge, the pacing of interstitial ads and the checks behind the Start button.
 * Most tests log in, launch, drain the screens opened while starting, and then tap a control. Each
 * tap reads the one intent that tap started from the application shadow's queue. Interstitials are
 * counted through the static InterstitialAd.shownCount, which is compared before and after each
 * tap.
 */
package com.ixrilor.randomvideochat;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen and what its drawer opens, the banned screen, the unread badge, interstitial pacing and the Start button's gates. */
public class MainScreenTest extends AppTestCase {

    @Before
    public void grantPermissions() {
        // The user has granted camera, microphone and storage, so no permission screen gets in the way.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Drains the starts made during setup, so the first tap in a test reads only its own intent.
     */
    private MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drainStarted();
        return main;
    }

    /** Launches the main screen logged in and waits for the login re-check and Firebase sign-in. */
    private MainActivity launchLoggedIn() throws Exception {
        MainActivity main = launch();
        // Both flags are needed: the badge test writes under the badges reference, which must
        // already be set before the listener can report counts.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Common.connectedToFirebase && Common.firebaseBadgesRef != null;
            }
        });
        return main;
    }

    private void drainStarted() {
        // Each call takes one intent off the queue, so the empty body runs until nothing is left.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    private static View header(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.navigation_view)).getHeaderView(0);
    }

    private static void clickHeader(MainActivity main, int id) {
        header(main).findViewById(id).performClick();
    }

    /** Taps Start and returns what it opened (null if nothing). */
    private Intent tapStart(MainActivity main) {
        // Drains first, so any start left over from earlier is not mistaken for this tap's result.
        drainStarted();
        main.findViewById(R.id.start_button).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Taps Start as a user does: when an interstitial shows instead, closes it and taps again. */
    private Intent start(MainActivity main) throws Exception {
        int shown = InterstitialAd.shownCount;
        Intent opened = tapStart(main);
        // A rise in the counter means this tap showed an ad instead of opening a screen; the
        // second tap after settling is the one whose result is returned.
        if (InterstitialAd.shownCount > shown) {
            settle();
            opened = tapStart(main);
        }
        return opened;
    }

    private static void assertOpens(Class<?> screen, Boolean fakeMatch, Intent intent) {
        assertNotNull("nothing opened, expected " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Passing null skips the extra check. The default is the opposite of the expected value,
        // so a missing extra fails: expecting false with no extra reads true.
        if (fakeMatch != null) {
            assertEquals(fakeMatch, intent.getBooleanExtra("fakeMatch", !fakeMatch));
        }
    }

    /** Taps the toolbar's drawer button and draws frames (as screenshots) until the drawer is open. */
    private static void openDrawer(final MainActivity main, final String screen) throws Exception {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.navigation_action);
        // Clicks every ImageButton child of the toolbar; the drawer toggle is among them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawerlayout);
        // A screenshot on every check draws frames while the drawer slides open, which is how its
        // animation moves on.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                screenshot(main, screen);
                return drawer.isDrawerOpen(Gravity.START);
            }
        });
    }

    private static int textColor(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getCurrentTextColor();
    }

    private static int visibility(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void mainScreenOpensDrawerFromToolbarAndSwitchesTypeAndGenderButtons() throws Exception {
        final MainActivity main = launch();
        // The expected texts go through Common.getString, so they match whichever table was
        // loaded.
        assertEquals(Common.getString("Start a conversation"), ((Button) main.findViewById(R.id.start_button)).getText().toString());
        assertEquals(Common.getString("Select the gender you are searching for"), ((TextView) main.findViewById(R.id.selectgender_textview)).getText().toString());
        assertEquals(Common.getString("Contact Us"), ((TextView) header(main).findViewById(R.id.menu_title_contactus)).getText().toString());
        screenshot(main, "main-screen");

        openDrawer(main, "main-drawer");

        // The selected chat type's label turns white and the other one dark.
        int white = main.getResources().getColor(R.color.white), dark = main.getResources().getColor(R.color.color_810333);
        // With video chosen, the everyone choice shows its premium icon and hides the plain one;
        // choosing text reverses this, while the man choice keeps its premium icon.
        main.findViewById(R.id.button_type_chat_video).performClick();
        assertEquals(white, textColor(main, R.id.type_video_textview));
        assertEquals(dark, textColor(main, R.id.type_chat_textview));
        assertEquals(View.VISIBLE, visibility(main, R.id.everyone_button_imageview_premium));
        assertEquals(View.INVISIBLE, visibility(main, R.id.everyone_button_imageview));
        main.findViewById(R.id.button_type_chat_text).performClick();
        assertEquals(white, textColor(main, R.id.type_chat_textview));
        assertEquals(dark, textColor(main, R.id.type_video_textview));
        assertEquals(View.VISIBLE, visibility(main, R.id.everyone_button_imageview));
        assertEquals(View.INVISIBLE, visibility(main, R.id.everyone_button_imageview_premium));
        assertEquals(View.VISIBLE, visibility(main, R.id.man_button_imageview_premium));

        // Drawables from one resource share a ConstantState, so comparing states tells which
        // border each button shows, even though getBackground returns distinct instances.
        Object active = main.getResources().getDrawable(R.drawable.background_border_active).getConstantState();
        Object plain = main.getResources().getDrawable(R.drawable.background_border).getConstantState();
        main.findViewById(R.id.woman_button).performClick();
        assertSame(active, main.findViewById(R.id.woman_button).getBackground().getConstantState());
        assertSame(plain, main.findViewById(R.id.everyone_button).getBackground().getConstantState());
        assertSame(plain, main.findViewById(R.id.man_button).getBackground().getConstantState());
    }

    @Test
    public void notificationsSettingsAreSavedRestoredAndCloseButtonCloses() throws Exception {
        MainActivity main = launch();
        clickHeader(main, R.id.menu_button_notifications);
        NotificationsActivity first = next(NotificationsActivity.class);
        // One tap each on toggles 1 and 3. Reopening shows them checked and toggle 2 unchecked, so
        // the choices outlived the closed screen.
        first.findViewById(R.id.notifications_toggle_1).performClick();
        first.findViewById(R.id.notifications_toggle_3).performClick();
        first.findViewById(R.id.close_button).performClick();
        assertTrue(first.isFinishing());

        clickHeader(main, R.id.menu_button_notifications);
        NotificationsActivity again = next(NotificationsActivity.class);
        assertTrue(((ToggleButton) again.findViewById(R.id.notifications_toggle_1)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.notifications_toggle_2)).isChecked());
        assertTrue(((ToggleButton) again.findViewById(R.id.notifications_toggle_3)).isChecked());
        screenshot(again, "notifications");
    }

    @Test
    public void contactUsSendShowsSuccessAlertAndOkCloses() throws Exception {
        MainActivity main = launch();
        clickHeader(main, R.id.menu_button_contactus);
        ContactUsActivity contact = next(ContactUsActivity.class);
        ((EditText) contact.findViewById(R.id.message_edittext)).setText("The video freezes after a minute.");
        // The screen stays open while the alert shows and finishes only after OK, once the main
        // looper has run the work the click posted.
        contact.findViewById(R.id.send_button).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(Common.getString("Your message has been sent successfully."), shadowOf(alert).getMessage().toString());
        screenshot(contact, "contact-us");
        assertFalse(contact.isFinishing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(contact.isFinishing());
    }

    @Test
    public void inviteOpensShareOnlyWhenSomethingHandlesSend() throws Exception {
        MainActivity main = launch();
        clickHeader(main, R.id.menu_button_invite);
        // With no activity able to handle ACTION_SEND, the first tap starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, send);
        clickHeader(main, R.id.menu_button_invite);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertNotNull(share);
        // The action is checked on the started intent itself, so it is not wrapped in another
        // action.
        assertEquals(Intent.ACTION_SEND, share.getAction());
    }

    @Test
    public void aboutShowsAppNameAndVersion() throws Exception {
        MainActivity main = launch();
        NavigationView navigation = (NavigationView) main.findViewById(R.id.navigation_view);
        // Selects the menu item through the listener directly instead of tapping the drawer row.
        main.onNavigationItemSelected(navigation.getMenu().findItem(R.id.navigation_menu_about));
        AboutActivity about = next(AboutActivity.class);
        assertEquals(Common.APP_NAME, ((TextView) about.findViewById(R.id.title_textview)).getText().toString());
        assertEquals(Common.getString("Version") + " 1.0", ((TextView) about.findViewById(R.id.version_textview)).getText().toString());
        screenshot(about, "about");
    }

    @Test
    public void bannedScreenShowsThreeTextsAndNoWayOut() throws Exception {
        // The ban flag is stored before launch, so the main screen sends the user on as soon as it
        // starts.
        prefs().edit().putBoolean("is_banned", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BannedActivity banned = next(BannedActivity.class);
        assertTrue("the main screen is gone, back cannot reach it", main.isFinishing());
        assertEquals(Common.getString("You have been banned"), ((TextView) banned.findViewById(R.id.title_textview)).getText().toString());
        assertEquals(Common.getString("Account banned"), ((TextView) banned.findViewById(R.id.subtitle_textview)).getText().toString());
        assertTrue(((TextView) banned.findViewById(R.id.description_textview)).getText().toString().startsWith("Your account has been permanently banned."));
        // Counts buttons, text fields and anything clickable in the whole content tree; zero means
        // the screen offers no action.
        assertEquals("controls on the banned screen", 0, countControls(banned.findViewById(android.R.id.content)));
        screenshot(banned, "banned");
    }

    private static int countControls(View view) {
        // A view adds at most one for itself, and then its children are counted recursively.
        int controls = view instanceof Button || view instanceof EditText || view.hasOnClickListeners() ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                controls += countControls(((ViewGroup) view).getChildAt(i));
            }
        }
        return controls;
    }

    @Test
    public void drawerMessagesBadgeShowsUnreadSumAndHidesAtZero() throws Exception {
        String me = logIn("badgeuser", "secret1", 0).getString("id");
        final MainActivity main = launchLoggedIn();
        final TextView badge = (TextView) header(main).findViewById(R.id.menu_badge_messages);
        DatabaseReference badges = FirebaseDatabase.getInstance().getReference().child("badges").child(me);
        // Counts are written as strings, one per conversation; 2 + 3 gives a badge of 5.
        badges.child("41").setValue("2");
        badges.child("42").setValue("3");
        waitForBadge(badge, "5");
        openDrawer(main, "drawer-badge");
        // Lowering conversation 42 to 1 gives 2 + 1 = 3.
        badges.child("42").setValue("1");
        waitForBadge(badge, "3");
        // With both entries removed, the sum is zero and the badge is hidden rather than showing
        // 0.
        badges.child("41").removeValue();
        badges.child("42").removeValue();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return badge.getVisibility() == View.GONE;
            }
        });

        // A main screen that is gone no longer hears the count.
        ActivityController<MainActivity> gone = Robolectric.buildActivity(MainActivity.class).setup();
        TextView goneBadge = (TextView) header(gone.get()).findViewById(R.id.menu_badge_messages);
        // The second screen is torn down before the next write; the live screen shows 4, the only
        // entry left, while the destroyed one never receives it.
        gone.pause().stop().destroy();
        badges.child("43").setValue("4");
        waitForBadge(badge, "4");
        assertNotEquals("4", goneBadge.getText().toString());
    }

    private static void waitForBadge(final TextView badge, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals(text);
            }
        });
    }

    @Test
    public void interstitialShowsOnThirdStartTapThenEveryFifthWithoutOpeningChat() throws Exception {
        logIn("adsviewer", "secret1", 0);
        MainActivity main = launchLoggedIn();
        // Taps one and two open the text search, and tap three shows an ad and opens nothing. Taps
        // four to seven open, and tap eight shows the second ad: ads come on taps 3, 8, 13 and so
        // on.
        assertOpens(MatchingTextActivity.class, false, tapStart(main));
        assertOpens(MatchingTextActivity.class, false, tapStart(main));
        assertNull(tapStart(main));
        assertEquals(1, InterstitialAd.shownCount);
        for (int i = 0; i < 4; i++) {
            assertOpens(MatchingTextActivity.class, false, tapStart(main));
        }
        assertEquals(1, InterstitialAd.shownCount);
        assertNull(tapStart(main));
        assertEquals(2, InterstitialAd.shownCount);

        // Opening Messages counts on the same counter: four taps, then its resume is the fifth.
        for (int i = 0; i < 4; i++) {
            assertOpens(MatchingTextActivity.class, false, tapStart(main));
        }
        clickHeader(main, R.id.menu_button_messages);
        next(MessagesActivity.class);
        assertEquals(3, InterstitialAd.shownCount);
    }

    @Test
    public void unpaidGenderSearchIsFakeAndNeedsRandomProfilesOrPremium() throws Exception {
        logIn("freeuser", "secret1", 0);
        MainActivity main = launchLoggedIn();
        // Without premium, a man or woman search goes to the premium screen, and only everyone
        // opens a real search (fakeMatch false).
        main.findViewById(R.id.man_button).performClick();
        assertOpens(PremiumActivity.class, null, start(main));
        main.findViewById(R.id.button_type_chat_video).performClick();
        main.findViewById(R.id.everyone_button).performClick();
        assertOpens(MatchingVideoActivity.class, false, start(main));
        main.findViewById(R.id.woman_button).performClick();
        assertOpens(PremiumActivity.class, null, start(main));

        // The operator turns random profiles on; the next resume of the main screen stores it.
        backend.randomEnabled = 1;
        // A fresh main screen whose resume reads the new setting; the test waits for the stored
        // flag before tapping.
        main = launch();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return prefs().getBoolean("random_enabled", false);
            }
        });
        main.findViewById(R.id.woman_button).performClick();
        // With random profiles on, a gendered search opens with fakeMatch true, for text and video
        // alike, while everyone stays a real search.
        assertOpens(MatchingTextActivity.class, true, start(main));
        main.findViewById(R.id.button_type_chat_video).performClick();
        assertOpens(MatchingVideoActivity.class, true, start(main));
        main.findViewById(R.id.everyone_button).performClick();
        assertOpens(MatchingVideoActivity.class, false, start(main));
    }

    @Test
    public void paidUserGetsRealGenderMatchesAndNoInterstitial() throws Exception {
        logIn("vipuser", "secret1", 0);
        // The account is marked paid on the backend and a subscription purchase is completed
        // before launch, so the screen's checks see both.
        backend.setPaid("vipuser", true);
        store.getBuyIntent(3, app.getPackageName(), app.getString(R.string.product1_sku), "subs", "");
        store.completePurchase("token-vip");
        MainActivity main = launchLoggedIn();
        // Waits until the paid state is stored, so the gender taps below are not judged as a free
        // user's.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return prefs().getInt("profilePaid", 0) == 1;
            }
        });
        main.findViewById(R.id.man_button).performClick();
        // Six taps in all, past the third tap where a free user sees an ad; the count staying at 0
        // shows paid users get none.
        for (int i = 0; i < 3; i++) {
            assertOpens(MatchingTextActivity.class, false, tapStart(main));
        }
        main.findViewById(R.id.button_type_chat_video).performClick();
        for (int i = 0; i < 3; i++) {
            assertOpens(MatchingVideoActivity.class, false, tapStart(main));
        }
        assertEquals(0, InterstitialAd.shownCount);
    }
}
