/*
 * Runs the premium-subscription screen. On creation it fills the labels through Common, loads the
 * header image and shows one of three panels, chosen from Common.storeIsReady and the stored
 * profilePaid flag. Each VIP button starts a Play Billing subscription purchase for its SKU under
 * request code 1001, tagged with a fresh billing code kept in Common.billingCode. onActivityResult
 * accepts only a purchase whose developer payload matches that code. It then posts the receipt to
 * the web backend, records the product status locally and closes the screen.
 */
package com.ixrilor.randomvideochat;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every purchase path depends on Common's static state: mService, billingCode, settings, editor
 * and the product price strings.
 */
public class PremiumActivity extends AppCompatActivity {

    // VIEWS
    private Button closeButton;
    private Button vip1Button;
    private Button vip2Button;
    private Button vip3Button;

    /**
     * Exactly one of these three panels is visible at a time. onCreate and each verification
     * outcome always set all three together, so none is left stale.
     */
    private LinearLayout premiumLayout;
    private LinearLayout notPremiumLayout;
    private LinearLayout notReadyLayout;

    // ACTIVITY
    private Activity mActivity;

    /**
     * Views are bound before the Common instance is created, and the static fields and methods of
     * Common are only read after that construction line.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        // VIEWS
        vip1Button = (Button) findViewById(R.id.vip1_button);
        vip2Button = (Button) findViewById(R.id.vip2_button);
        vip3Button = (Button) findViewById(R.id.vip3_button);
        closeButton = (Button) findViewById(R.id.close_button);
        premiumLayout = (LinearLayout) findViewById(R.id.premium_layout);
        notPremiumLayout = (LinearLayout) findViewById(R.id.notpremium_layout);
        notReadyLayout = (LinearLayout) findViewById(R.id.notready_layout);
        TextView titleTextView = (TextView) findViewById(R.id.title_textview);
        TextView premiumTextview = (TextView) findViewById(R.id.premium_textview);
        TextView notreadyTextview = (TextView) findViewById(R.id.notready_textview);
        TextView notreadyDescriptionTextview = (TextView) findViewById(R.id.notready_description_textview);
        ImageView premiumMainImageView = (ImageView) findViewById(R.id.premium_main_image);
        TextView premiumBadge1MonthsCount = (TextView) findViewById(R.id.premium_badge_1_months_count);
        TextView premiumBadge2MonthsCount = (TextView) findViewById(R.id.premium_badge_2_months_count);
        TextView premiumBadge3MonthsCount = (TextView) findViewById(R.id.premium_badge_3_months_count);
        TextView premiumBadge1Months = (TextView) findViewById(R.id.premium_badge_1_months);
        TextView premiumBadge2Months = (TextView) findViewById(R.id.premium_badge_2_months);
        TextView premiumBadge3Months = (TextView) findViewById(R.id.premium_badge_3_months);
        TextView premiumBadge1Monthly = (TextView) findViewById(R.id.premium_badge_1_monthly);
        TextView premiumBadge1Daily = (TextView) findViewById(R.id.premium_badge_1_daily);
        TextView premiumBadge2Monthly = (TextView) findViewById(R.id.premium_badge_2_monthly);
        TextView premiumBadge2Daily = (TextView) findViewById(R.id.premium_badge_2_daily);
        TextView premiumBadge3Monthly = (TextView) findViewById(R.id.premium_badge_3_monthly);
        TextView premiumBadge3Daily = (TextView) findViewById(R.id.premium_badge_3_daily);
        TextView premiumBadge1MonthlyLabel = (TextView) findViewById(R.id.premium_badge_1_monthly_label);
        TextView premiumBadge2MonthlyLabel = (TextView) findViewById(R.id.premium_badge_2_monthly_label);
        TextView premiumBadge3MonthlyLabel = (TextView) findViewById(R.id.premium_badge_3_monthly_label);
        TextView premiumDescriptionTextview = (TextView) findViewById(R.id.premium_description_textview);

        // ACTIVITY
        mActivity = this;
        // The new instance is not stored. The Common.getString, typeface, price and settings reads
        // below come after it runs.
        new Common(this, this);

        // UX
        titleTextView.setText(Common.getString("Get Premium Upgrade"));
        premiumTextview.setText(Common.getString("Premium Upgrade active"));
        premiumDescriptionTextview.setText(Common.getString("Enjoy all the features.\nSelect your premium package"));
        notreadyTextview.setText(Common.getString("Store not ready"));
        notreadyDescriptionTextview.setText(Common.getString("The store is not ready at the moment, please retry later."));
        // DESCRIPTION
        premiumBadge1MonthsCount.setText("1");
        // The badges cover three plans of 1, 6 and 12 months. "Month" goes with the single-month
        // badge and "Months" with the other two; all are upper-cased.
        premiumBadge2MonthsCount.setText("6");
        premiumBadge3MonthsCount.setText("12");
        premiumBadge1Months.setText(Common.getString("Month").toUpperCase());
        premiumBadge2Months.setText(Common.getString("Months").toUpperCase());
        premiumBadge3Months.setText(Common.getString("Months").toUpperCase());
        premiumBadge1MonthsCount.setTypeface(Common.annabelTypeface);
        premiumBadge2MonthsCount.setTypeface(Common.annabelTypeface);
        premiumBadge3MonthsCount.setTypeface(Common.annabelTypeface);
        // The first badge shows product1_price, while the second and third show their per-month
        // figures, so each badge reads as a monthly amount.
        premiumBadge1Monthly.setText(Common.product1_price);
        premiumBadge2Monthly.setText(Common.product2_price_monthly);
        premiumBadge3Monthly.setText(Common.product3_price_monthly);
        // The daily text is the price string, a space, and the lower-cased translation of "Daily".
        // If getString returns "Daily", the text becomes "<price> daily".
        premiumBadge1Daily.setText(Common.product1_price_daily + " " + Common.getString("Daily").toLowerCase());
        premiumBadge2Daily.setText(Common.product2_price_daily + " " + Common.getString("Daily").toLowerCase());
        premiumBadge3Daily.setText(Common.product3_price_daily + " " + Common.getString("Daily").toLowerCase());
        premiumBadge1MonthlyLabel.setText("/" + Common.getString("Monthly").toUpperCase());
        premiumBadge2MonthlyLabel.setText("/" + Common.getString("Monthly").toUpperCase());
        premiumBadge3MonthlyLabel.setText("/" + Common.getString("Monthly").toUpperCase());

        // IMAGES
        Picasso.with(this).load(R.drawable.premium_main_image).fit().centerCrop().into(premiumMainImageView);

        // STORE READY
        if (Common.storeIsReady == true) {

            // A stored profilePaid of 1 means premium is already active, and any other value,
            // including the default 0 when the key is missing, offers the packages. This check
            // happens only when the store is ready. Otherwise the not-ready panel hides both.
            if (Common.settings.getInt("profilePaid", 0) == 1) {
                premiumLayout.setVisibility(View.VISIBLE);
                notPremiumLayout.setVisibility(View.GONE);
                notReadyLayout.setVisibility(View.GONE);
            }
            else {
                premiumLayout.setVisibility(View.GONE);
                notPremiumLayout.setVisibility(View.VISIBLE);
                notReadyLayout.setVisibility(View.GONE);
            }
        }
        else {
            premiumLayout.setVisibility(View.GONE);
            notPremiumLayout.setVisibility(View.GONE);
            notReadyLayout.setVisibility(View.VISIBLE);
        }

        // BUTTONS
        vip1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // GENERATE BILLING CODE
                    Random generator = new Random();
                    int n = 100000;
                    n = generator.nextInt(n);
                    Common.billingCode = "b_pua_" + System.currentTimeMillis() + "_" + n;

                    // This calls Play In-app Billing API version 3 with item type "subs", and the
                    // billing code rides along as the developer payload to be matched on return.
                    Bundle buyIntentBundle = Common.mService.getBuyIntent(3, mActivity.getPackageName(), getResources().getString(R.string.product1_sku), "subs", Common.billingCode);
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // The purchase UI is launched for result with request code 1001, which
                    // onActivityResult tests for. Any exception here, such as a failed buy
                    // request, is only printed and the screen stays as it was.
                    mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // This button does the same as the first, with the product2_sku subscription.
        vip2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // GENERATE BILLING CODE
                    Random generator = new Random();
                    int n = 100000;
                    n = generator.nextInt(n);
                    Common.billingCode = "b_pua_" + System.currentTimeMillis() + "_" + n;

                    Bundle buyIntentBundle = Common.mService.getBuyIntent(3, mActivity.getPackageName(), getResources().getString(R.string.product2_sku), "subs", Common.billingCode);
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // This button does the same as the first, with the product3_sku subscription.
        vip3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // GENERATE BILLING CODE
                    Random generator = new Random();
                    int n = 100000;
                    n = generator.nextInt(n);
                    Common.billingCode = "b_pua_" + System.currentTimeMillis() + "_" + n;

                    Bundle buyIntentBundle = Common.mService.getBuyIntent(3, mActivity.getPackageName(), getResources().getString(R.string.product3_sku), "subs", Common.billingCode);
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // Close just finishes the activity, with no purchase state changed.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }
        });

    }

    /**
     * Handles only the result of the purchase flow. Anything with a request code other than 1001
     * is passed to super and otherwise ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1001) {

            // These extras are the Play Billing purchase result. The purchase JSON is the input to
            // everything below.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Results other than RESULT_OK, such as a cancelled purchase, fall through with no
            // change to stored state or layout.
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String developerPayload = jo.getString("developerPayload");
                    String purchaseToken = jo.getString("purchaseToken");
                    // The purchase time is read with getInt. A JSONException from this or any
                    // other missing key skips verification and the finish below.
                    int purchaseTime = jo.getInt("purchaseTime");

                    Common.log("BUY: " + purchaseData);

                    // The purchase is processed only when its payload equals the code set by the
                    // last button tap. Otherwise nothing is posted and the screen stays open.
                    if (developerPayload.equals(Common.billingCode)) {

                        // REMOTE VERIFICATION
                        String postURL = getResources().getString(R.string.kBaseUrlWeb) + "purchaseAndroid.php";
                        RequestParams httpParams = new RequestParams();
                        httpParams.put("bundle_id", Common.bundleId);
                        httpParams.put("bundle_version", Common.bundleVersion);
                        httpParams.put("id", Common.settings.getString("profileUserId", ""));
                        httpParams.put("password", Common.settings.getString("profilePassword", ""));
                        httpParams.put("product_id", sku);
                        httpParams.put("receipt", purchaseToken);
                        Common.log(postURL + " - PARAMS: product_id=" + sku);
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setTimeout(10);
                        // The post is asynchronous. The status writes and finish() below run at
                        // once, without waiting for either callback.
                        client.post(postURL, httpParams, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    // Only a "result" of "success" counts as verified. Any other
                                    // value shows the packages panel again.
                                    if (response.getString("result").equals("success")) {
                                        // The server's "paid" value is saved as profilePaid before
                                        // the expiry check, so an expired receipt still stores
                                        // whatever paid value the server sent.
                                        Common.editor.putInt("profilePaid", response.getJSONObject("content").getInt("paid"));
                                        Common.editor.apply();

                                        // An "expired" value of "1" shows an alert and the
                                        // packages panel. Any other string is treated as an active
                                        // subscription.
                                        if (response.getJSONObject("content").getString("expired").equals("1")) {
                                            Common.log("Verification EXPIRED");
                                            Common.showAlertOkOnly(mActivity, Common.getString("Oops!"), Common.getString("You purchase receipt seems to be already expired! Contact us for further informations."), null);
                                            premiumLayout.setVisibility(View.GONE);
                                            notPremiumLayout.setVisibility(View.VISIBLE);
                                            notReadyLayout.setVisibility(View.GONE);
                                        }
                                        else {
                                            Common.log("Verification OK");
                                            premiumLayout.setVisibility(View.VISIBLE);
                                            notPremiumLayout.setVisibility(View.GONE);
                                            notReadyLayout.setVisibility(View.GONE);
                                        }

                                    }
                                    else {
                                        // A non-success result changes only the layout. It does
                                        // not touch profilePaid.
                                        Common.log("Verification KO");
                                        premiumLayout.setVisibility(View.GONE);
                                        notPremiumLayout.setVisibility(View.VISIBLE);
                                        notReadyLayout.setVisibility(View.GONE);
                                    }

                                } catch (Exception e) {
                                    // Missing "result", "content", "paid" or "expired" keys end up
                                    // here and show the packages panel.
                                    Common.log("Verification KO");
                                    Common.log(postURL + " - ERROR: " + e.toString());
                                    premiumLayout.setVisibility(View.GONE);
                                    notPremiumLayout.setVisibility(View.VISIBLE);
                                    notReadyLayout.setVisibility(View.GONE);
                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // A network or HTTP error prints the throwable and also reverts to
                                // the packages panel, leaving stored flags as they were.
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                throwable.printStackTrace();
                                premiumLayout.setVisibility(View.GONE);
                                notPremiumLayout.setVisibility(View.VISIBLE);
                                notReadyLayout.setVisibility(View.GONE);

                            }
                        });

                        // The matching SKU sets its productN_status flag to 1 right after the post
                        // is sent. A SKU matching none of the three writes no flag but still
                        // finishes.
                        if (sku.equals(getResources().getString(R.string.product1_sku))) {
                            Common.editor.putInt("product1_status", 1);
                            Common.editor.apply();
                        }
                        else if (sku.equals(getResources().getString(R.string.product2_sku))) {
                            Common.editor.putInt("product2_status", 1);
                            Common.editor.apply();
                        }
                        else if (sku.equals(getResources().getString(R.string.product3_sku))) {
                            Common.editor.putInt("product3_status", 1);
                            Common.editor.apply();
                        }

                        // The screen closes after a payload-matched purchase, whatever the server
                        // later replies.
                        finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
