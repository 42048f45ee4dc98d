/*
 * Static state holds one BillingClient reused across purchases and the single call awaiting an
 * answer, so only one purchase is tracked at a time. buy() records the call, connects, queries the
 * subscription's details and launches the purchase sheet. The client's purchases listener routes
 * the outcome to finish(), and every error path goes through fail(), which settles the call and
 * clears it.
 */
package com.bradevia.app;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Collections;
import java.util.List;

/**
 * Play Billing wrapper.
 *
 * Flow: connects to Play → queries the subscription product given in
 * call.productId → opens the native purchase sheet with its first offer →
 * when the user approves, returns the purchaseToken and the productId.
 */
class PlayBilling {
    private static BillingClient client;
    private static PluginCall pending;
    private static String pendingId;

    static void buy(Activity act, PluginCall call) {
        String id = call.getString("productId");
        if (id == null) { call.reject("Falta el plan"); return; }
        // Stored before connecting because the result arrives through the client's listener, not
        // through this method; a new buy replaces any earlier pending call.
        pending = call; pendingId = id;

        // The client is built once and reused; pending purchases are enabled for one-time products
        // as the builder requires.
        if (client == null) {
            client = BillingClient.newBuilder(act)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts().build())
                .setListener((res, purchases) -> finish(res, purchases))
                .build();
        }
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult r) {
                if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    fail("Google Play no está disponible"); return;
                }
                QueryProductDetailsParams qp = QueryProductDetailsParams.newBuilder()
                    .setProductList(Collections.singletonList(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.SUBS).build()))
                    .build();
                client.queryProductDetailsAsync(qp, (qr, list) -> {
                    // A subscription needs at least one offer; missing details or offers end the
                    // call here.
                    if (list == null || list.isEmpty() || list.get(0).getSubscriptionOfferDetails() == null) {
                        fail("Plan no encontrado en Google Play"); return;
                    }
                    ProductDetails pd = list.get(0);
                    List<ProductDetails.SubscriptionOfferDetails> offers = pd.getSubscriptionOfferDetails();
                    // Only the first offer's token is used; any other offers are ignored.
                    String token = offers.get(0).getOfferToken();
                    BillingFlowParams flow = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(pd).setOfferToken(token).build()))
                        .build();
                    // The purchase sheet is launched on the activity's UI thread.
                    act.runOnUiThread(() -> client.launchBillingFlow(act, flow));
                });
            }
            @Override public void onBillingServiceDisconnected() { /* retries on next buy() */ }
        });
    }

    private static void finish(BillingResult res, List<Purchase> purchases) {
        // Purchase updates that arrive with no waiting call are ignored.
        if (pending == null) return;
        if (res.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            fail("Compra cancelada"); return;
        }
        if (res.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            JSObject ret = new JSObject();
            // Only the first purchase's token is returned, paired with the requested id rather
            // than one read from the purchase.
            ret.put("token", purchases.get(0).getPurchaseToken());
            ret.put("productId", pendingId);
            pending.resolve(ret); pending = null;
        } else {
            fail("No se pudo completar la compra");
        }
    }

    /**
     * Rejecting and clearing together ensure each call is settled at most once.
     */
    private static void fail(String m) { if (pending != null) { pending.reject(m); pending = null; } }
}
