package com.bradevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The host's part (a WebView provider, Robolectric lacks one) and the web page's part of the bridge. */
public final class Page {
    /** Every script the app evaluated in a WebView, in order. */
    static final List<String> js = new CopyOnWriteArrayList<>();
    private static int ids;

    /** Starts an activity of the app as Android does (what earlier activities evaluated is dropped). */
    static <A extends Activity> ActivityController<A> start(Class<A> k, Intent i) {
        PackageInfo web = new PackageInfo();
        web.packageName = "com.google.android.webview";
        web.versionName = "131.0.6778.39";
        ShadowWebView.setCurrentWebViewPackage(web);
        js.clear();
        ActivityController<A> c = Robolectric.buildActivity(k, i).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return c;
    }

    static MainActivity main() { return start(MainActivity.class, null).get(); }

    /** Sends {@code window.androidBridge.postMessage(...)} as the page does; returns the callback id. */
    static String post(Activity a, String plugin, String method, String options) {
        String id = String.valueOf(++ids);
        WebView w = ((BridgeActivity) a).getBridge().getWebView();
        ((MessageHandler) shadowOf(w).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        return id;
    }

    /** The next answer that the bridge sent to the page for that callback: {success, data | error}. */
    static JSONObject answer(String id) { return answer(id, 5000); }

    /** True when no answer to that call has come yet (the call waits on the phone or the user). */
    static boolean waiting(String id) { return answer(id, 300) == null; }

    static JSONObject answer(String id, long ms) {
        return until(() -> {
            for (String s : js) {
                if (!s.startsWith("window.Capacitor.fromNative(")) continue;
                try {
                    JSONObject o = new JSONObject(s.substring(28, s.length() - 1));
                    if (id.equals(o.getString("callbackId")) && js.remove(s)) return o;
                } catch (Exception e) { throw new AssertionError(e); }
            }
            return null;
        }, ms);
    }

    /** What the app has done once it has, idling the main looper up to 5 s; else null. */
    static <T> T until(java.util.function.Supplier<T> done) { return until(done, 5000); }

    static <T> T until(java.util.function.Supplier<T> done, long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = done.get();
            if (t != null) return t;
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        return null;
    }

    /** Calls a plug-in method as the page does and waits for its answer. */
    static JSONObject call(Activity a, String plugin, String method, String options) {
        JSONObject o = answer(post(a, plugin, method, options));
        if (o == null) throw new AssertionError("no answer to " + method);
        return o;
    }

    /** BradeviaWidgets call whose answer must succeed; returns its data. */
    static JSONObject ok(Activity a, String method, String options) {
        JSONObject o = call(a, "BradeviaWidgets", method, options);
        if (!o.optBoolean("success")) throw new AssertionError(method + ": " + o);
        return o.optJSONObject("data") == null ? new JSONObject() : o.optJSONObject("data");
    }

    /** The message of a rejected call's answer. */
    static String error(JSONObject answer) { return answer.optJSONObject("error").optString("message"); }

    /** The phone's permission screen answers the app's pending request. */
    static void answerPermissions(android.app.Activity a, boolean grant) {
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        if (grant) shadowOf(a.getApplication()).grantPermissions(asked);
        int[] results = new int[asked.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
            new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Whether the app stopped that service (since the last look). */
    static boolean stopped(Class<?> service) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; )
            if (i.getComponent().getClassName().equals(service.getName())) return true;
        return false;
    }

    /** Records what the app evaluates in its WebViews. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
            js.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric's ServiceWorkerController throws; the host's does nothing here. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(android.webkit.ServiceWorkerClient client) {}
            };
        }
    }
}
