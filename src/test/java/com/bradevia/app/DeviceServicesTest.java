/*
 * Drives the BradeviaWidgets plug-in's device features the way the page does, through Page, with
 * Robolectric shadows and the PlayStore and Watches helpers answering for the system. It covers
 * passkeys, sending a token to watches, Play billing and review, biometric unlock and screen
 * capture. A call that opens a system screen is sent with Page.post, the screen is then answered
 * by the test, and Page.answer collects the result. Calls that answer at once use Page.call, or
 * Page.ok when they must succeed.
 */
package com.bradevia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.android.billingclient.api.ProxyBillingActivity;
import com.bradevia.stubs.PlayStore;
import com.bradevia.stubs.Watches;

import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
    /**
     * clientDataJSON is Base64url, so the URL decoder turns it back into the JSON text that the
     * tests search with contains.
     */
    private static String clientData(JSONObject credential) throws Exception {
        return new String(Base64.getUrlDecoder().decode(
            credential.getJSONObject("response").getString("clientDataJSON")), "UTF-8");
    }

    @Test
    public void passkeyIsCreatedThenUsed() throws Exception {
        MainActivity a = Page.main();
        String create = "{requestJson:'{\"challenge\":\"Y2hhbGxlbmdl\",\"rp\":{\"id\":\"bradevia.app\",\"name\":\"Bradevia\"},"
            + "\"user\":{\"id\":\"dTE\",\"name\":\"ana\",\"displayName\":\"Ana\"},"
            + "\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]}'}";
        String get = "{requestJson:'{\"challenge\":\"c2Vjb25k\",\"rpId\":\"bradevia.app\"}'}";
        // Before any passkey has been created, getPasskey rejects and names the rpId it looked
        // for.
        assertEquals("No passkey for bradevia.app", Page.error(Page.call(a, "BradeviaWidgets", "getPasskey", get)));

        JSONObject made = new JSONObject(Page.ok(a, "createPasskey", create).getString("json"));
        assertTrue(clientData(made).contains("\"challenge\":\"Y2hhbGxlbmdl\""));
        assertTrue(clientData(made).contains("webauthn.create"));
        JSONObject used = new JSONObject(Page.ok(a, "getPasskey", get).getString("json"));
        // The id from create matches the one get returns, so get finds the stored credential by
        // rpId, while each clientData carries its own request's challenge.
        assertEquals(made.getString("id"), used.getString("id"));
        assertTrue(clientData(used).contains("\"challenge\":\"c2Vjb25k\""));
        // userHandle repeats the user.id given at creation.
        assertEquals("dTE", used.getJSONObject("response").getString("userHandle"));
    }

    @Test
    public void tokenGoesToEachWatch() {
        MainActivity a = Page.main();
        // An empty token is rejected before any watch is reached, so nothing is recorded as sent.
        assertEquals("Sin sesión", Page.error(Page.call(a, "BradeviaWidgets", "sendToWatch", "{token:''}")));
        assertTrue(Watches.sent.isEmpty());
        Watches.connect("w1", "Reloj");
        Watches.connect("w2", "Pixel Watch");
        // One message goes to each connected watch, in the order they connected, each on the same
        // path with the same token.
        assertEquals(2, Page.ok(a, "sendToWatch", "{token:'tok-9'}").optInt("watches"));
        assertEquals("[w1 /bradevia/token tok-9, w2 /bradevia/token tok-9]", Watches.sent.toString());
    }

    /** playBuy as the page calls it, with the Play Store's purchase sheet answered. */
    private static JSONObject buy(MainActivity a, String product) throws Exception {
        // Earlier started activities are cleared so the until below picks up the billing intent of
        // this purchase and no older one.
        shadowOf(a).clearNextStartedActivities();
        String id = Page.post(a, "BradeviaWidgets", "playBuy", "{productId:'" + product + "'}");
        Intent proxy = Page.until(shadowOf(a)::getNextStartedActivity);
        // The proxy activity is built from the intent playBuy started, and PlayStore answers its
        // purchase sheet.
        PlayStore.purchaseSheet(Robolectric.buildActivity(ProxyBillingActivity.class, proxy).setup().get());
        return Page.answer(id);
    }

    @Test
    public void subscriptionPurchase() throws Exception {
        MainActivity a = Page.main();
        // No Play Store: the unpaid answer.
        assertEquals("Google Play no está disponible", Page.error(Page.call(a, "BradeviaWidgets", "playBuy", "{productId:'pro'}")));
        PlayStore.install();
        // With the store present, a call without productId is rejected before any product lookup.
        assertEquals("Falta el plan", Page.error(Page.call(a, "BradeviaWidgets", "playBuy", "{}")));
        PlayStore.sell("pro", 4_990_000, "token-1");
        // A product the store does not sell is rejected without a purchase sheet being opened.
        assertEquals("Plan no encontrado en Google Play", Page.error(Page.call(a, "BradeviaWidgets", "playBuy", "{productId:'max'}")));
        assertEquals("{\"token\":\"token-1\",\"productId\":\"pro\"}", buy(a, "pro").getJSONObject("data").toString());
        // Selling again with a null token makes the sheet end without a purchase, which the page
        // gets as a cancelled purchase.
        PlayStore.sell("pro", 4_990_000, null);
        assertEquals("Compra cancelada", Page.error(buy(a, "pro")));
    }

    @Test
    public void reviewEndsWhenItsSheetCloses() throws Exception {
        MainActivity a = Page.main();
        // Without the Play Store, playReview rejects with the short code no_review rather than a
        // sentence.
        assertEquals("no_review", Page.error(Page.call(a, "BradeviaWidgets", "playReview", "{}")));
        PlayStore.install();
        String id = Page.post(a, "BradeviaWidgets", "playReview", "{}");
        Intent dialog = Page.until(shadowOf(a)::getNextStartedActivity);
        // The call stays open while the review dialog is up and only resolves once reviewSheet
        // closes it.
        assertTrue(Page.waiting(id));
        PlayStore.reviewSheet(dialog);
        assertTrue(Page.answer(id).optBoolean("success"));
    }

    @Test
    public void unlockWithBiometricsOrPin() {
        MainActivity a = Page.main();
        String id = Page.post(a, "BradeviaWidgets", "unlock", "{}");
        assertTrue(Page.waiting(id));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("{\"ok\":true}", Page.answer(id).optJSONObject("data").toString());
        id = Page.post(a, "BradeviaWidgets", "unlock", "{}");
        assertTrue(Page.waiting(id));
        // A failed biometric session still resolves the call: the data holds ok false and the
        // prompt's message, not a rejection.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Demasiados intentos");
        assertEquals("{\"ok\":false,\"error\":\"Demasiados intentos\"}", Page.answer(id).optJSONObject("data").toString());
    }

    @Test
    public void screenCaptureAnswersAJpegAndRestoresTheWindow() throws Exception {
        MainActivity a = Page.main();
        WindowManager.LayoutParams before = a.getWindow().getAttributes();
        // Alpha and dim are saved so the end of the capture can be checked for restoring them.
        float alpha = before.alpha, dim = before.dimAmount;
        String id = Page.post(a, "BradeviaWidgets", "captureScreen", "{}");
        ShadowActivity shadow = shadowOf(a);
        ShadowActivity.IntentForResult asked = Page.until(shadow::getNextStartedActivityForResult);
        // The permission screen: the user shares the screen.
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, new Intent("screen-share"));
        // Once sharing is granted the app's window goes fully transparent for the capture.
        assertEquals(0f, a.getWindow().getAttributes().alpha, 0);
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric records the started service without running it, so the test builds it from
        // that intent and delivers the start command.
        ScreenCapture capture = Robolectric.buildService(ScreenCapture.class, svc).create().startCommand(0, 1).get();
        assertEquals(8, shadowOf(capture).getLastForegroundNotificationId());
        // One second of main looper time lets the capture's delayed steps run and send the answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String url = Page.answer(id).getJSONObject("data").getString("dataUrl");
        assertTrue(url.startsWith("data:image/jpeg;base64,"));
        // 23 is the length of the data:image/jpeg;base64, prefix, and FF D8 is the JPEG
        // start-of-image marker.
        byte[] jpeg = android.util.Base64.decode(url.substring(23), android.util.Base64.NO_WRAP);
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        assertEquals(alpha, a.getWindow().getAttributes().alpha, 0);
        assertEquals(dim, a.getWindow().getAttributes().dimAmount, 0);
        // After answering, the window's alpha and dim are back to their saved values and the
        // service has stopped itself.
        assertTrue(shadowOf(capture).isStoppedBySelf());

        id = Page.post(a, "BradeviaWidgets", "captureScreen", "{}");
        asked = Page.until(shadow::getNextStartedActivityForResult);
        shadow.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        // Refusing the permission screen rejects the pending call with that message.
        assertEquals("No diste permiso para ver la pantalla", Page.error(Page.answer(id)));
    }
}
