// Stand-in for the Play Store's in-app billing service: a store in this process that sells the
// app's three subscriptions (strings product1_sku..product3_sku) at fixed prices. A buy intent
// records nothing; only completePurchase (a test playing the user who pays) records a purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlayStoreBillingService extends IInAppBillingService.Stub {

    // The store's catalogue: string resource names of the SKUs and their prices in micros of USD.
    private static final String[] SKU_NAMES = {"product1_sku", "product2_sku", "product3_sku"};
    private static final long[] PRICE_MICROS = {4990000L, 24990000L, 39990000L};

    private final Context context;
    private final ArrayList<String> ownedSkus = new ArrayList<>();
    private final ArrayList<String> purchaseData = new ArrayList<>();
    private final ArrayList<String> signatures = new ArrayList<>();
    private String pendingSku, pendingPayload;

    public PlayStoreBillingService(Context context) {
        this.context = context;
    }

    private int indexOf(String sku) {
        Resources res = context.getResources();
        for (int i = 0; i < SKU_NAMES.length; i++) {
            int id = res.getIdentifier(SKU_NAMES[i], "string", context.getPackageName());
            if (res.getString(id).equals(sku)) return i;
        }
        return -1;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only subscriptions get 0; any other type gets 3, including in-app products, which the
        // Play Store's own service reports as supported.
        return "subs".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            int i = indexOf(sku);
            if (i < 0) continue;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("productId", sku);
            item.put("price", String.format(Locale.US, "$%.2f", PRICE_MICROS[i] / 1e6));
            item.put("price_amount_micros", PRICE_MICROS[i]);
            item.put("price_currency_code", "USD");
            details.add(new JSONObject(item).toString());
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (indexOf(sku) < 0) return response(4); // BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE
        pendingSku = sku;
        pendingPayload = developerPayload;
        Intent intent = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = response(0);
        // The type and continuation token are ignored, so every recorded purchase comes back in
        // one page, unlike the Play Store, which lists only the requested type.
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
        return bundle;
    }

    // The user pays for the last buy request: records the purchase and returns the result data
    // the Play Store hands back to onActivityResult (with RESULT_OK).
    public synchronized Intent completePurchase(String purchaseToken) {
        if (pendingSku == null) throw new IllegalStateException("no buy request");
        Map<String, Object> purchase = new LinkedHashMap<>();
        purchase.put("productId", pendingSku);
        purchase.put("purchaseTime", (int) (System.currentTimeMillis() / 1000));
        purchase.put("developerPayload", pendingPayload);
        purchase.put("purchaseToken", purchaseToken);
        String json = new JSONObject(purchase).toString();
        ownedSkus.add(pendingSku);
        purchaseData.add(json);
        // The signature is empty, whereas the Play Store signs each purchase's data with the app's
        // key.
        signatures.add("");
        pendingSku = null;
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "");
    }

    // Not used by the app: plain refusals.
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) { return 3; }
    @Override
    public int stub(int apiVersion, String packageName, String type) { return 3; }
    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) { return response(3); }
    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) { return response(3); }
    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) { return response(3); }
    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) { return 3; }
}
