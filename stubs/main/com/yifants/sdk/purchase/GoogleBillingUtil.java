/*
 * Stand-in for the billing wrapper over Google Play billing, with no Play store here. build()
 * reports setup success and answers the in-app product query from billing-catalog.tsv; ids the
 * catalog lacks get no details. purchaseInApp answers unpaid: the purchase fails. Only a test may
 * set paid: then the purchase completes with a new order id and token, is verified and consumed.
 */
package com.yifants.sdk.purchase;

import android.app.Activity;

import com.android.billingclient.api.Purchase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Runs every listener synchronously on the calling thread before build or purchaseInApp returns,
 * whereas Play billing, under the wrapper, reports setup, product queries and purchases through
 * asynchronous callbacks.
 */
public class GoogleBillingUtil {
    private static final String INAPP = "inapp";
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int PURCHASED = 1;
    private static final GoogleBillingUtil instance = new GoogleBillingUtil();
    static boolean paid;

    private final Map<String, GoogleDetails> details = new HashMap<>();
    private VerifyPurchaseUtil verifyPurchaseUtil;
    private String[] inAppSkus = {};
    private boolean autoConsume;
    private OnStartSetupFinishedListener setupListener;
    private OnQueryFinishedListener queryListener;
    private OnPurchaseFinishedListener purchaseListener;
    private OnConsumeFinishedListener consumeListener;

    public static GoogleBillingUtil getInstance() {
        return instance;
    }

    public GoogleBillingUtil setDebugAble(boolean debugAble) {
        return this;
    }

    public GoogleBillingUtil setAutoVerifyPurchase(VerifyPurchaseUtil verifyPurchaseUtil) {
        this.verifyPurchaseUtil = verifyPurchaseUtil;
        return this;
    }

    public GoogleBillingUtil setInAppSKUS(String[] skus) {
        inAppSkus = skus;
        return this;
    }

    public GoogleBillingUtil setSubsSKUS(String[] skus) {
        return this;
    }

    public GoogleBillingUtil setAutoConsumeAsync(boolean autoConsume) {
        this.autoConsume = autoConsume;
        return this;
    }

    public GoogleBillingUtil setOnStartSetupFinishedListener(OnStartSetupFinishedListener listener) {
        setupListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryFinishedListener(OnQueryFinishedListener listener) {
        queryListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryUnConsumeOrderListener(OnQueryUnConsumeOrderListener listener) {
        return this;
    }

    public GoogleBillingUtil setOnPurchaseFinishedListener(OnPurchaseFinishedListener listener) {
        purchaseListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnConsumeFinishedListener(OnConsumeFinishedListener listener) {
        consumeListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryHistoryQurchaseListener(OnQueryHistoryQurchaseListener listener) {
        return this;
    }

    public GoogleBillingUtil setOnQueryPurchasesAsyncListener(OnQueryPurchasesAsyncListener listener) {
        return this;
    }

    public GoogleBillingUtil build(Activity activity) {
        // Setup success is reported with no connection made; Play billing can report a failed
        // setup, but onSetupFail and onSetupError are never called here.
        setupListener.onSetupSuccess();
        List<String> wanted = Arrays.asList(inAppSkus);
        List<GoogleDetails> found = new ArrayList<>();
        NumberFormat format = NumberFormat.getCurrencyInstance();
        try (BufferedReader catalog = new BufferedReader(new InputStreamReader(
                GoogleBillingUtil.class.getResourceAsStream("/billing-catalog.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = catalog.readLine()) != null; ) {
                String[] field = line.split("\t");
                if (line.startsWith("#") || !wanted.contains(field[0])) {
                    continue;
                }
                long micros = Long.parseLong(field[1]);
                format.setCurrency(Currency.getInstance(field[2]));
                GoogleDetails product = new GoogleDetails(field[0], INAPP, format.format(micros / 1e6), field[2], micros);
                details.put(field[0], product);
                found.add(product);
            }
        } catch (IOException e) {
            queryListener.onQueryError();
            return this;
        }
        queryListener.onQuerySuccess(INAPP, found);
        return this;
    }

    public void purchaseInApp(Activity activity, String productId) {
        GoogleDetails product = details.get(productId);
        if (!paid || product == null) {
            purchaseListener.onPurchaseFailed(paid ? ITEM_UNAVAILABLE : BILLING_UNAVAILABLE);
            return;
        }
        // The order id and token are fresh random UUIDs made here; with Play billing both come
        // from Google Play for a real order.
        String orderId = "GPA." + UUID.randomUUID();
        String token = UUID.randomUUID().toString();
        // No purchase screen is shown and no pending state occurs; the purchase completes at once
        // with response code 0.
        purchaseListener.onPurchaseCompleted(0, new Purchase(productId, orderId, token, PURCHASED));
        if (verifyPurchaseUtil != null) {
            verifyPurchaseUtil.listener.onVerifyFinish(new GooglePurchase(productId, orderId, token, 0, product.getFormattedPrice()));
        }
        if (autoConsume) {
            consumeListener.onConsumeSuccess(token);
        }
    }

    public interface OnStartSetupFinishedListener {
        void onSetupSuccess();

        void onSetupFail(int responseCode);

        void onSetupError();
    }

    public interface OnQueryFinishedListener {
        void onQuerySuccess(String skuType, List<GoogleDetails> list);

        void onQueryFail(int responseCode, String skuType, List<GoogleDetails> list);

        void onQueryError();
    }

    public interface OnQueryUnConsumeOrderListener {
        void onQueryUnConsumeFail(int responseCode, String msg);

        void onQueryUnConsumeSuccess(int responseCode, List<GooglePurchase> list);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseCompleted(int responseCode, Purchase purchase);

        void onPurchasePending(int responseCode, Purchase purchase);

        void onPurchaseCanceled();

        void onPurchaseFailed(int responseCode);

        void onPurchaseError(String msg);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeSuccess(String token);

        void onConsumeFail(int responseCode, String msg);

        void onRepeatConsume(String orderId);
    }

    public interface OnQueryHistoryQurchaseListener {
        void onPurchaseHistoryResponse(String skuType, int responseCode, List<Purchase> list);
    }

    public interface OnQueryPurchasesAsyncListener {
        void onQueryPurchasesAsyncCallback(String skuType, List<Purchase> purchaseList);
    }
}
