package com.ixrilor.randomvideochat;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The premium screen and purchase, and the store connection, with the price rules. */
public class PremiumTest extends AppTestCase {

    private final CountDownLatch storeHeld = new CountDownLatch(1);

    @Before
    public void user() throws Exception {
        logIn("alice", "secret1", 0);
    }

    @After
    public void releaseStore() {
        storeHeld.countDown();
    }

    /** Keeps MainActivity's store loop (on Common.scheduler) waiting until the latch opens. */
    private void holdStore() {
        Common.scheduler.submit(new Runnable() {
            public void run() {
                try {
                    storeHeld.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    private MainActivity main() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Common.connectedToFirebase); // login re-check answered
        return main;
    }

    /** The main screen once its store loop has run (first held until the billing service is bound). */
    private MainActivity readyMain() throws Exception {
        holdStore();
        MainActivity main = main();
        storeHeld.countDown();
        waitFor(() -> Common.storeIsReady);
        return main;
    }

    private PremiumActivity openPremium(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.navigation_menu_premium, 0);
        return next(PremiumActivity.class);
    }

    private static String shown(Activity activity) {
        String shown = "";
        for (int id : new int[] {R.id.notready_layout, R.id.notpremium_layout, R.id.premium_layout}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                shown += activity.getResources().getResourceEntryName(id);
            }
        }
        return shown;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int paid() {
        return prefs().getInt("profilePaid", -1);
    }

    @Test
    public void premiumScreenShowsStoreNotReadyPackagesWithPricesOrActivePremium() throws Exception {
        holdStore();
        MainActivity main = main();
        PremiumActivity notReady = openPremium(main);
        assertEquals("notready_layout", shown(notReady));
        screenshot(notReady, "premium-not-ready");

        storeHeld.countDown();
        waitFor(() -> Common.storeIsReady);
        PremiumActivity premium = openPremium(main);
        assertEquals("notpremium_layout", shown(premium));
        assertEquals("$4.99", text(premium, R.id.premium_badge_1_monthly));
        assertEquals("$4.17", text(premium, R.id.premium_badge_2_monthly));
        assertEquals("$3.33", text(premium, R.id.premium_badge_3_monthly));
        assertEquals("$0.11 daily", text(premium, R.id.premium_badge_3_daily));
        screenshot(premium, "premium-packages");

        prefs().edit().putInt("profilePaid", 1).commit();
        premium = openPremium(main);
        assertEquals("premium_layout", shown(premium));
        screenshot(premium, "premium-active");
    }

    @Test
    public void vipButtonBuysThroughTheStoreAndTheServerVerifiesThePurchase() throws Exception {
        MainActivity main = readyMain();
        final PremiumActivity premium = openPremium(main);
        premium.findViewById(R.id.vip2_button).performClick();
        assertEquals(1001, shadowOf(premium).getLastIntentSenderRequest().requestCode);

        backend.setPaid("alice", true);
        Intent bought = store.completePurchase("token-6-months");
        assertEquals(app.getString(R.string.product2_sku), new JSONObject(bought.getStringExtra("INAPP_PURCHASE_DATA")).getString("productId"));
        shadowOf(premium).callOnActivityResult(1001, Activity.RESULT_OK, bought);
        waitFor(() -> "premium_layout".equals(shown(premium)));
        assertEquals(1, paid());
        assertEquals(1, prefs().getInt("product2_status", 0));
    }

    @Test
    public void purchaseTheServerDoesNotConfirmKeepsThePackagesShown() throws Exception {
        MainActivity main = readyMain();
        PremiumActivity premium = openPremium(main);
        premium.findViewById(R.id.vip1_button).performClick();
        shadowOf(premium).callOnActivityResult(1001, Activity.RESULT_OK, store.completePurchase("token-unconfirmed"));
        settle();
        assertEquals("notpremium_layout", shown(premium));
        assertEquals(0, paid());
    }

    @Test
    public void storeWithoutSubscriptionsClearsPaidAndSetsDailyAndMonthlyPrices() throws Exception {
        backend.setPaid("alice", true);
        holdStore();
        main();
        assertEquals(1, paid());
        storeHeld.countDown();
        waitFor(() -> Common.storeIsReady);
        assertEquals(0, paid());
        // product1 is one month, product2 six months, product3 twelve months (micros 4990000, 24990000, 39990000)
        assertEquals("$4.99 $0.17", Common.product1_price + " " + Common.product1_price_daily);
        assertEquals("$24.99 $0.14 $4.17", Common.product2_price + " " + Common.product2_price_daily + " " + Common.product2_price_monthly);
        assertEquals("$39.99 $0.11 $3.33", Common.product3_price + " " + Common.product3_price_daily + " " + Common.product3_price_monthly);
    }

    @Test
    public void storeWithAnOwnedSubscriptionIsVerifiedByTheServer() throws Exception {
        store.getBuyIntent(3, app.getPackageName(), app.getString(R.string.product3_sku), "subs", "payload-1");
        store.completePurchase("token-12-months");
        holdStore();
        main();
        assertEquals(0, paid());
        backend.setPaid("alice", true);
        storeHeld.countDown();
        waitFor(() -> paid() == 1);
    }
}
