// Stand-in for Google Play's billing service (the Play Store app's in-app billing service), which
// this machine doesn't have. A test installs it (install(): in Robolectric's package manager, bound
// through bindService) and the real Play Billing library talks to it as to the Play Store. It answers
// unpaid, billing unavailable, as a phone without Play does, until the test's own call to sell() makes
// it sell one subscription: then billing is supported, the product's details carry one monthly offer,
// and the buy intent's purchase sheet (purchaseSheet) ends in a purchase carrying the token the test
// gave, or in a cancel when it gave none. The service's Java interface is the library's own AIDL
// interface (in billing 7.1.1 play_billing.zzan: zzy isBillingSupported, zzl getSkuDetails, zzg
// getBuyIntent), answered through a proxy.
// install() also puts in the Play Store's in-app review service, for the real review library (2.0.2):
// a review request gets the review flow's info, the intent of its review sheet, which closes when a
// test calls reviewSheet. This Play Store isn't signed by Google, so the shadow Signed answers the
// library's check that it is (review.internal.zzw) for an installed, enabled Play Store.
package com.bradevia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public final class PlayStore {
    private static final String PLAY = "com.android.vending";
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3;
    private static String productId, purchaseToken;
    private static long priceMicros;

    private PlayStore() {}

    /** Only for tests: Play sells that subscription; the user buys it with that token, or cancels on null. */
    public static void sell(String product, long micros, String token) {
        productId = product;
        priceMicros = micros;
        purchaseToken = token;
    }

    /** Installs the Play Store's billing service on the phone; it sells nothing until sell(). */
    public static void install() throws ClassNotFoundException {
        productId = null;
        Application app = RuntimeEnvironment.getApplication();
        // The billing library binds the component that it resolved; the review library, the action alone.
        ComponentName billing = new ComponentName(PLAY, PLAY + ".billing.InAppBillingService");
        serve(app, new Intent(PLAY + ".billing.InAppBillingService.BIND").setComponent(billing), billing,
            "com.google.android.gms.internal.play_billing.zzan", PLAY + ".billing.IInAppBillingService", (p, m, a) -> {
                switch (m.getName()) {
                    case "zzy": return productId == null ? BILLING_UNAVAILABLE : OK;
                    case "zzl": return details(((Bundle) a[3]).getStringArrayList("ITEM_ID_LIST"));
                    case "zzg": return buyIntent(app, (String) a[2]);
                    default: return m.getReturnType() == int.class ? (Object) BILLING_UNAVAILABLE : response(BILLING_UNAVAILABLE);
                }
            });
        serve(app, new Intent("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE"),
            new ComponentName(PLAY, "com.google.android.finsky.inappreviewservice.InAppReviewService"),
            "com.google.android.play.core.review.internal.zzf", "com.google.android.play.core.inappreview.protocol.IInAppReviewService",
            (p, m, a) -> {
                Bundle info = new Bundle();   // zzc(package, options, callback): the flow's info to the callback
                info.putParcelable("confirmation_intent", PendingIntent.getActivity(app, 0,
                    new Intent(PLAY + ".REVIEW_SHEET").setPackage(PLAY).putExtra("package", (String) a[0]), PendingIntent.FLAG_IMMUTABLE));
                info.putBoolean("is_review_no_op", false);
                Class.forName("com.google.android.play.core.review.internal.zzh").getMethod("zzb", Bundle.class).invoke(a[2], info);
                return null;
            });
        // As on a phone, unbinding calls no onServiceDisconnected (Robolectric's default does, and the
        // library then takes its next connection for lost).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** A service of the Play Store, bound with that intent: a proxy of the library's AIDL interface answers. */
    private static void serve(Application app, Intent bind, ComponentName service, String aidl, String descriptor,
            InvocationHandler answers) throws ClassNotFoundException {
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
        Class<?> k = Class.forName(aidl);
        Binder binder = new Binder();
        Object proxy = Proxy.newProxyInstance(k.getClassLoader(), new Class<?>[]{k},
            (p, m, a) -> m.getName().equals("asBinder") ? binder : answers.invoke(p, m, a));
        binder.attachInterface((IInterface) proxy, descriptor);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind.setPackage(PLAY), service, binder);
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private static Bundle details(List<String> ids) throws Exception {
        ArrayList<String> found = new ArrayList<>();
        for (String id : ids) {
            if (!id.equals(productId)) continue;
            JSONObject phase = new JSONObject().put("priceAmountMicros", priceMicros).put("priceCurrencyCode", "USD")
                .put("formattedPrice", String.format(java.util.Locale.US, "$%.2f", priceMicros / 1e6))
                .put("billingPeriod", "P1M").put("recurrenceMode", 1).put("billingCycleCount", 0);
            JSONObject offer = new JSONObject().put("basePlanId", "monthly").put("offerIdToken", "offer:" + id + ":monthly")
                .put("offerTags", new JSONArray()).put("pricingPhases", new JSONArray().put(phase));
            found.add(new JSONObject().put("productId", id).put("type", "subs").put("title", id).put("name", id)
                .put("description", "").put("subscriptionOfferDetails", new JSONArray().put(offer)).toString());
        }
        Bundle b = response(OK);
        b.putStringArrayList("DETAILS_LIST", found);
        return b;
    }

    private static Bundle buyIntent(Application app, String sku) {
        Bundle b = response(OK);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0,
            new Intent(PLAY + ".billing.PURCHASE").setPackage(PLAY).putExtra("productId", sku), PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    /** The purchase sheet that the library's ProxyBillingActivity opened: the user buys, or cancels. */
    public static void purchaseSheet(Activity proxy) throws Exception {
        ShadowActivity.IntentForResult sheet = shadowOf(proxy).getNextStartedActivityForResult();
        Intent result = new Intent();
        if (purchaseToken == null) {
            shadowOf(proxy).receiveResult(sheet.intent, Activity.RESULT_CANCELED, result.putExtra("RESPONSE_CODE", USER_CANCELED));
            return;
        }
        String purchase = new JSONObject().put("orderId", "GPA." + Integer.toHexString(purchaseToken.hashCode()))
            .put("packageName", proxy.getPackageName()).put("productId", sheet.intent.getStringExtra("productId"))
            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("purchaseToken", purchaseToken)
            .put("quantity", 1).put("autoRenewing", true).put("acknowledged", false).toString();
        result.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "")
            .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(purchase)))
            .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of("")));
        shadowOf(proxy).receiveResult(sheet.intent, Activity.RESULT_OK, result);
    }

    /** The review sheet that launchReviewFlow opened (by the library's dialog activity, started with that intent) closes. */
    public static void reviewSheet(Intent dialog) {
        Activity wrapper = Robolectric.buildActivity(PlayCoreDialogWrapperActivity.class, dialog).setup().get();
        shadowOf(wrapper).receiveResult(shadowOf(wrapper).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
    }

    @Implements(className = "com.google.android.play.core.review.internal.zzw", isInAndroidSdk = false)
    public static class Signed {
        @Implementation
        protected static boolean zza(Context context) {
            try {
                return context.getPackageManager().getApplicationInfo(PLAY, 0).enabled;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
