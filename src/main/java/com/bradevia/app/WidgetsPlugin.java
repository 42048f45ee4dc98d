/*
 * Connects the app's JavaScript layer to native Android features through a Capacitor plugin
 * registered as BradeviaWidgets: each @PluginMethod receives a PluginCall, performs one platform
 * action, and settles the call with resolve or reject. Many methods only forward to other classes
 * in the package (widget data and widgets, live notifications, background services, billing,
 * screen capture) and then resolve. Permission-gated methods ask through the aliases declared in
 * the annotation and continue in a @PermissionCallback or @ActivityCallback named by a string, so
 * those names must match the method names exactly. Shared state is small: pendingLaunch is handed
 * to takeLaunch once, pendingIcon waits for the next handleOnStop, and ScreenCapture.pending and
 * onDone carry a capture request to its service. Network reads run on a separate thread and are
 * posted back to the UI thread with runOnUiThread.
 */
package com.bradevia.app;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Each alias stands for one Android permission, and the methods below check and request
 * permissions only through these alias strings, so an alias used in code must also be declared
 * here.
 */
@CapacitorPlugin(
    name = "BradeviaWidgets",
    permissions = {
        @Permission(alias = "notif", strings = { Manifest.permission.POST_NOTIFICATIONS }),
        @Permission(alias = "mic", strings = { Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }),
        @Permission(alias = "contacts", strings = { Manifest.permission.READ_CONTACTS })
    }
)
public class WidgetsPlugin extends Plugin {

    // Static and package-visible, so other classes can set it. takeLaunch hands it out once and
    // clears it.
    static String pendingLaunch = null;

    @PluginMethod
    public void update(PluginCall call) {
        // A missing summary object is passed on as null rather than skipped, so WidgetData.save
        // always runs.
        JSObject summary = call.getObject("summary");
        // "agents" is an array, not an object. It is serialized only when the option is present,
        // otherwise null is passed.
        String agents = call.hasOption("agents") ? call.getArray("agents").toString() : null;
        WidgetData.save(getContext(), summary != null ? summary.toString() : null, agents);
        // Unlike summary and agents, each of these three keys is stored only when the call carries
        // it, so an absent key leaves the earlier stored value untouched.
        for (String k : new String[]{"tasks", "weather", "phrases"}) {
            JSObject v = call.getObject(k);
            if (v != null) WidgetData.put(getContext(), k, v.toString());
        }
        // Every widget is refreshed after all data has been written, so no widget redraws from
        // half-updated data.
        SummaryWidget.refresh(getContext());
        AgentsWidget.refresh(getContext());
        TasksWidget.refresh(getContext());
        CloudWidget.refresh(getContext());
        StackWidget.refresh(getContext());
        call.resolve();
    }

    @PluginMethod
    public void takeLaunch(PluginCall call) {
        // Devuelve y limpia la URL pendiente.
        JSObject ret = new JSObject();
        // Read-once handoff: a second takeLaunch call returns url null until pendingLaunch is set
        // again.
        ret.put("url", pendingLaunch);
        pendingLaunch = null;
        call.resolve(ret);
    }

    @PluginMethod
    public void live(PluginCall call) {
        // Defaults keep the call working with no options: title "Bradevia", empty text and chip,
        // and progress -1.
        LiveUpdates.show(getContext(),
            call.getString("title", "Bradevia"),
            call.getString("text", ""),
            call.getInt("progress", -1),
            call.getString("chip", ""));
        call.resolve();
    }

    @PluginMethod
    public void liveDone(PluginCall call) {
        LiveUpdates.done(getContext(),
            call.getString("title", "Bradevia"),
            call.getString("summary", ""));
        call.resolve();
    }

    @PluginMethod
    public void liveCancel(PluginCall call) {
        LiveUpdates.cancel(getContext());
        call.resolve();
    }

    @PluginMethod
    public void askNotifications(PluginCall call) {
        // Pide permiso de notificaciones (Android 13+) si aún no está concedido.
        if (Build.VERSION.SDK_INT >= 33
            && getPermissionState("notif") != PermissionState.GRANTED) {
            // Below API 33, or when the permission is already granted, the call resolves at once.
            // Otherwise it resumes in notifAnswered.
            requestPermissionForAlias("notif", call, "notifAnswered");
            return;
        }
        call.resolve();
    }

    // Resolves with no data whatever the user chose. Callers learn the outcome by calling
    // permissions afterwards.
    @PermissionCallback
    private void notifAnswered(PluginCall call) {
        call.resolve();
    }

    @PluginMethod
    public void askAll(PluginCall call) {
        // Pide de una sola vez micrófono, cámara y notificaciones.
        List<String> want = new ArrayList<>();
        // Only aliases that are not yet granted are requested. For example, with the camera
        // already granted on API 33, want becomes ["mic", "notif"].
        if (getPermissionState("mic") != PermissionState.GRANTED) want.add("mic");
        if (getPermissionState("camera") != PermissionState.GRANTED) want.add("camera");
        if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notif") != PermissionState.GRANTED)
            want.add("notif");
        if (want.isEmpty()) {
            call.resolve();
            return;
        }
        // Reuses notifAnswered as the callback, so the whole batch resolves with no data once the
        // dialog closes.
        requestPermissionForAliases(want.toArray(new String[0]), call, "notifAnswered");
    }

    @PluginMethod
    public void permissions(PluginCall call) {
        // Estado de cada permiso.
        String notif = Build.VERSION.SDK_INT < 33
            ? "granted"
            : getPermissionState("notif").toString().toLowerCase();
        // Each state is PermissionState's string form, lowercased, e.g. "granted" or "denied".
        // Notifications are reported as "granted" below API 33, where no runtime permission exists
        // for them.
        call.resolve(new JSObject()
            .put("microphone", getPermissionState("mic").toString().toLowerCase())
            .put("camera", getPermissionState("camera").toString().toLowerCase())
            .put("notifications", notif));
    }

    // Returns the static inset values kept on MainActivity as they are, without converting their
    // units.
    @PluginMethod
    public void insets(PluginCall call) {
        // Márgenes del sistema arriba y abajo.
        call.resolve(new JSObject().put("top", MainActivity.insetTop)
            .put("bottom", MainActivity.insetBottom));
    }

    // Always resolves and never rejects: the JavaScript side reads ok, and error when ok is false.
    @PluginMethod
    public void unlock(PluginCall call) {
        // Desbloqueo con la biometría (o PIN) del dispositivo.
        if (Build.VERSION.SDK_INT < 28) {
            // Below API 28 the prompt class does not exist, so the unlock is granted without any
            // check.
            call.resolve(new JSObject().put("ok", true));
            return;
        }
        // Building and showing the prompt must happen on the UI thread, so everything below is
        // posted there.
        getActivity().runOnUiThread(() -> {
            BiometricPrompt.Builder b = new BiometricPrompt.Builder(getContext())
                .setTitle("Bradevia")
                .setSubtitle("Usa tu huella o tu cara para entrar");
            // From 30, weak biometrics and the device PIN are combined through authenticators.
            // 29 uses setDeviceCredentialAllowed. 28 has no PIN option and needs a cancel button.
            if (Build.VERSION.SDK_INT >= 30) {
                b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            } else if (Build.VERSION.SDK_INT >= 29) {
                b.setDeviceCredentialAllowed(true);
            } else {
                // Only on API 28 is a negative button required. Tapping it resolves ok false with
                // error "Cancelar".
                b.setNegativeButton("Cancelar", getContext().getMainExecutor(), (d, which) ->
                    call.resolve(new JSObject().put("ok", false).put("error", "Cancelar")));
            }
            BiometricPrompt prompt = b.build();
            // A fresh CancellationSignal is never kept, so the prompt cannot be cancelled from
            // code. It ends only when one of the callbacks fires or the system closes it.
            prompt.authenticate(new CancellationSignal(),
                getContext().getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        call.resolve(new JSObject().put("ok", true));
                    }
                    // Errors, including the user dismissing the prompt, resolve with ok false and
                    // the system message. A single failed attempt does not reach this callback and
                    // leaves the prompt open.
                    @Override public void onAuthenticationError(int code, CharSequence msg) {
                        call.resolve(new JSObject().put("ok", false).put("error", String.valueOf(msg)));
                    }
                });
        });
    }

    @PluginMethod
    public void openExternal(PluginCall call) {
        // Abre solo enlaces con esquemas permitidos.
        String u = call.getString("url", "");
        if (!u.matches("(?i)^(https://|tel:|sms:|smsto:|mailto:|geo:|google\\.navigation:).*")) {
            call.reject("Enlace no permitido");
            return;
        }
        // NEW_TASK is added because the launch goes through the Context, which may not be an
        // Activity.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Si es navegación, prefiere Google Maps.
        if (u.startsWith("google.navigation:")) i.setPackage("com.google.android.apps.maps");
        try {
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // If the pinned package cannot handle the link, the same Intent is retried without a
            // package, so any installed handler may open it.
            i.setPackage(null);
            try {
                getContext().startActivity(i);
                call.resolve();
            } catch (Exception e2) {
                call.reject("No hay ninguna app para abrir esto");
            }
        }
    }

    @PluginMethod
    public void saveFile(PluginCall call) {
        // Characters not allowed in file names are replaced, e.g. "a/b:c.txt" becomes "a_b_c.txt".
        // With no name given, "bradevia" is used.
        String name = call.getString("name", "bradevia").replaceAll("[\\\\/:*?\"<>|]", "_");
        String mime = call.getString("mime", "application/octet-stream");
        try {
            // Invalid Base64 throws here and ends in the reject below with the exception message.
            byte[] data = android.util.Base64.decode(call.getString("data", ""), android.util.Base64.DEFAULT);
            Context ctx = getContext();
            // From API 29 the bytes go into the shared Downloads collection through MediaStore.
            // Older versions write a cache file and offer it through a share chooser instead.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                Uri uri = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                try (OutputStream os = ctx.getContentResolver().openOutputStream(uri)) { os.write(data); }
                call.resolve(new JSObject().put("saved", "downloads"));
            } else {
                File f = new File(ctx.getCacheDir(), name);
                try (FileOutputStream os = new FileOutputStream(f)) { os.write(data); }
                // The authority must equal the package name plus ".fileprovider", matching a
                // FileProvider declared for the app. Otherwise getUriForFile throws and the call
                // is rejected.
                Uri uri = androidx.core.content.FileProvider.getUriForFile(
                    ctx, ctx.getPackageName() + ".fileprovider", f);
                Intent share = new Intent(Intent.ACTION_SEND)
                    .setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getActivity().startActivity(Intent.createChooser(share, "Guardar o compartir"));
                call.resolve(new JSObject().put("saved", "share"));
            }
        } catch (Exception e) {
            call.reject("No se pudo guardar: " + e.getMessage());
        }
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        String which = call.getString("which", "app");
        Context ctx = getContext();
        Intent i;
        // The per-app notification screen exists only from API 26. Older versions, like any
        // unknown which value, fall through to the app details screen.
        if ("notifications".equals(which) && Build.VERSION.SDK_INT >= 26) {
            i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
        } else if ("dns".equals(which)) {
            i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        } else {
            i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + ctx.getPackageName()));
        }
        try { getActivity().startActivity(i); call.resolve(); }
        catch (Exception e) { call.reject("No se pudo abrir: " + e.getMessage()); }
    }

    @PluginMethod
    public void liveBg(PluginCall call) {
        Context ctx = getContext();
        // glow is read as a strict true. A missing or false value puts false into the service
        // Intent.
        Intent svc = new Intent(ctx, LiveBgService.class)
            .putExtra("glow", Boolean.TRUE.equals(call.getBoolean("glow", false)));
        if (Boolean.TRUE.equals(call.getBoolean("on", false))) {
            // The overlay permission screen is opened only when the caller asks for it. The
            // service is started either way, with or without overlay rights.
            if (!Settings.canDrawOverlays(ctx) && Boolean.TRUE.equals(call.getBoolean("ask", false))) {
                ctx.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + ctx.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            // From API 26 the platform requires a service started this way to call startForeground
            // shortly after starting.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc);
            else ctx.startService(svc);
        } else {
            ctx.stopService(svc);
        }
        // Read right after startActivity returns, so it does not reflect a grant the user makes
        // later on the settings screen.
        call.resolve(new JSObject().put("overlay", Settings.canDrawOverlays(ctx)));
    }

    @PluginMethod
    public void playMusic(PluginCall call) {
        Context ctx = getContext();
        String app = call.getString("app", "");
        String q = call.getString("q", "");
        String vid = call.getString("videoId", "");
        // Sin videoId y con YouTube/YT Music, lo busca en la página de resultados de YouTube
        // (en otro hilo) para abrir el video directo.
        if (vid.isEmpty() && !q.isEmpty() && ("YouTube".equals(app) || "YouTube Music".equals(app))) {
            // The results-page fetch is network I/O, which Android forbids on the main thread, so
            // it runs on a plain thread. Only startPlay is posted back to the UI thread.
            new Thread(() -> {
                String found = firstVideo(q);
                // A failed lookup becomes an empty id, so startPlay falls back to its search-based
                // intents.
                getActivity().runOnUiThread(() -> startPlay(call, app, q, found == null ? "" : found));
            }).start();
            return;
        }
        startPlay(call, app, q, vid);
    }

    /** Base address of YouTube, whose results page firstVideo reads; a run points it at another one. */
    static String youtube = "https://www.youtube.com";

    // Returns the first 11-character video id found in the search results page, or null on any
    // network, encoding or no-match failure.
    private static String firstVideo(String q) {
        try {
            java.net.HttpURLConnection con = (java.net.HttpURLConnection)
                new java.net.URL(youtube + "/results?hl=es&search_query="
                    + java.net.URLEncoder.encode(q, "UTF-8")).openConnection();
            // The desktop browser User-Agent and Spanish language header (also hl=es) ask for the
            // full HTML results page that carries the embedded videoId fields.
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/124 Safari/537.36");
            con.setRequestProperty("Accept-Language", "es");
            con.setConnectTimeout(6000); con.setReadTimeout(8000);
            try (java.io.InputStream in = con.getInputStream()) {
                java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
                // Reading stops once 3,000,000 bytes are buffered. Because the size is checked
                // before each 16384-byte write, the buffer can end up to one chunk above that.
                byte[] b = new byte[16384]; int n;
                while ((n = in.read(b)) > 0 && o.size() < 3000000) o.write(b, 0, n);
                // Only ids of exactly 11 word characters or dashes are taken. For example,
                // "videoId":"dQw4w9WgXcQ" yields dQw4w9WgXcQ.
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"videoId\":\"([\\w-]{11})\"")
                    .matcher(o.toString("UTF-8"));
                // The first match in page order wins, usually the top result.
                return m.find() ? m.group(1) : null;
            }
        } catch (Exception e) { return null; }
    }

    private void startPlay(PluginCall call, String app, String q, String vid) {
        Context ctx = getContext();
        // Maps the app names the JavaScript side sends to Android package names. Unknown names get
        // no pinned package.
        java.util.Map<String, String> pkg = new java.util.HashMap<>();
        pkg.put("YouTube", "com.google.android.youtube");
        pkg.put("YouTube Music", "com.google.android.apps.youtube.music");
        pkg.put("Spotify", "com.spotify.music");
        // Intents are tried in order until one starts. For example, app "YouTube Music" with an id
        // gives music watch URL, video app URI, web watch URL, the music app's play-from-search,
        // then the generic play-from-search.
        List<Intent> tries = new ArrayList<>();
        // Con videoId el video abre directo; YT Music primero si se pidió.
        if (!vid.isEmpty() && "YouTube Music".equals(app)) {
            tries.add(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://music.youtube.com/watch?v=" + vid)).setPackage(pkg.get("YouTube Music")));
        }
        if (!vid.isEmpty()) {
            tries.add(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + vid)).setPackage(pkg.get("YouTube")));
        }
        if (!vid.isEmpty()) {
            tries.add(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + vid)));
        }
        // Respaldo: búsqueda nativa que reproduce.
        Intent play = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
            .putExtra(SearchManager.QUERY, q)
            .putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/*");
        // Play-from-search pinned to the chosen app, for any mapped app except the plain video
        // app, which gets an in-app search instead.
        if (pkg.containsKey(app) && !"YouTube".equals(app)) {
            tries.add(new Intent(play).setPackage(pkg.get(app)));
        }
        // With no id, app "YouTube" tries only this in-app search and then the generic fallback.
        if ("YouTube".equals(app)) {
            tries.add(new Intent(Intent.ACTION_SEARCH).setPackage(pkg.get("YouTube"))
                .putExtra(SearchManager.QUERY, q));
        }
        // Unpinned last resort, so any media app may answer. When nothing accepts any Intent, the
        // call resolves ok false rather than rejecting.
        tries.add(play);
        for (Intent i : tries) {
            try {
                // The flag is added to each Intent just before it is started, because the Context
                // may not be an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                call.resolve(new JSObject().put("ok", true));
                return;
            } catch (Exception ignored) {}
        }
        call.resolve(new JSObject().put("ok", false));
    }

    @PluginMethod
    public void sendMessage(PluginCall call) {
        // Busca el número en los contactos (pide READ_CONTACTS si falta) y abre el chat armado.
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            // The call resumes in contactsAnswered, which sends even if the permission is denied.
            // findNumber then returns null and the chat opens without a recipient.
            requestPermissionForAlias("contacts", call, "contactsAnswered");
            return;
        }
        doSend(call);
    }

    // Runs after the contacts dialog closes, whatever the answer.
    @PermissionCallback
    private void contactsAnswered(PluginCall call) { doSend(call); }

    private String findNumber(String name) {
        // Returns null without querying when contacts access is missing or the name is null or
        // blank.
        if (getPermissionState("contacts") != PermissionState.GRANTED || name == null || name.trim().isEmpty()) return null;
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] proj = { ContactsContract.CommonDataKinds.Phone.NUMBER };
        // Matches any contact whose display name contains the trimmed name. With several matches,
        // the first row the provider returns is used.
        try (Cursor c = getContext().getContentResolver().query(uri, proj,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?",
                new String[]{ "%" + name.trim() + "%" }, null)) {
            // Everything except digits and plus signs is dropped, e.g. "+34 600-11 22" becomes
            // "+346001122". Query errors are swallowed and give null.
            if (c != null && c.moveToFirst()) return c.getString(0).replaceAll("[^0-9+]", "");
        } catch (Exception ignored) {}
        return null;
    }

    private void doSend(PluginCall call) {
        Context ctx = getContext();
        String app = call.getString("app", "sms");
        String text = call.getString("text", "");
        // An empty or missing "to" gives a null number, so the message opens without a recipient.
        String num = findNumber(call.getString("to", ""));
        Intent i;
        if ("whatsapp".equals(app)) {
            // The chat link takes the number without the plus sign, e.g. "+346001122" becomes
            // phone=346001122.
            String digits = num == null ? "" : num.replace("+", "");
            i = num != null
                ? new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=" + digits + "&text=" + Uri.encode(text)))
                    .setPackage("com.whatsapp")
                : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).setPackage("com.whatsapp");
        } else {
            // Any app value other than "whatsapp", including the default "sms", goes to SMS. A
            // missing number leaves "smsto:" empty so the user picks the recipient.
            i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (num != null ? num : "")))
                .putExtra("sms_body", text);
        }
        JSObject r = new JSObject();
        // found tells the caller whether a contact number was used. A missing target app resolves
        // ok false rather than rejecting.
        try { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); r.put("ok", true).put("found", num != null); }
        catch (Exception e) { r.put("ok", false); }
        call.resolve(r);
    }

    // One shared background thread receives the callbacks for both passkey calls, so their results
    // are handled one at a time and never on the UI thread.
    private static final java.util.concurrent.Executor passkeyThread =
        java.util.concurrent.Executors.newSingleThreadExecutor();

    @PluginMethod
    public void createPasskey(PluginCall call) {
        // Credential calls need API 28 or higher. Older phones are rejected before the manager is
        // created.
        if (Build.VERSION.SDK_INT < 28) { call.reject("Este teléfono no admite llaves de acceso"); return; }
        androidx.credentials.CredentialManager cm =
            androidx.credentials.CredentialManager.create(getContext());
        // requestJson is passed through unchecked. The default "{}" is handed to the credential
        // library as it is.
        androidx.credentials.CreatePublicKeyCredentialRequest req =
            new androidx.credentials.CreatePublicKeyCredentialRequest(call.getString("requestJson", "{}"));
        // The callbacks run on the passkeys' one thread, not the UI thread.
        cm.createCredentialAsync(getActivity(), req, null, passkeyThread,
            new androidx.credentials.CredentialManagerCallback<androidx.credentials.CreateCredentialResponse,
                    androidx.credentials.exceptions.CreateCredentialException>() {
                // The response is cast to the public-key type, which matches the public-key
                // request built above. The registration JSON goes back as json.
                public void onResult(androidx.credentials.CreateCredentialResponse r) {
                    JSObject o = new JSObject();
                    // Only the registration JSON is returned. The JavaScript side must send it to
                    // the server that issued the request.
                    o.put("json", ((androidx.credentials.CreatePublicKeyCredentialResponse) r).getRegistrationResponseJson());
                    call.resolve(o);
                }
                public void onError(androidx.credentials.exceptions.CreateCredentialException e) {
                    call.reject(String.valueOf(e.getMessage()));
                }
            });
    }

    @PluginMethod
    public void getPasskey(PluginCall call) {
        if (Build.VERSION.SDK_INT < 28) { call.reject("Este teléfono no admite llaves de acceso"); return; }
        androidx.credentials.CredentialManager cm =
            androidx.credentials.CredentialManager.create(getContext());
        // The request offers a single public-key option built from the caller's requestJson.
        androidx.credentials.GetCredentialRequest req = new androidx.credentials.GetCredentialRequest.Builder()
            .addCredentialOption(new androidx.credentials.GetPublicKeyCredentialOption(
                call.getString("requestJson", "{}")))
            .build();
        // Same executor as createPasskey. Cancellation, no matching credential and other failures
        // all arrive in onError and reject with the message.
        cm.getCredentialAsync(getActivity(), req, null, passkeyThread,
            new androidx.credentials.CredentialManagerCallback<androidx.credentials.GetCredentialResponse,
                    androidx.credentials.exceptions.GetCredentialException>() {
                public void onResult(androidx.credentials.GetCredentialResponse r) {
                    JSObject o = new JSObject();
                    // The credential is cast to PublicKeyCredential, the type that the sole option
                    // requested, and its assertion JSON is returned.
                    o.put("json", ((androidx.credentials.PublicKeyCredential) r.getCredential()).getAuthenticationResponseJson());
                    call.resolve(o);
                }
                public void onError(androidx.credentials.exceptions.GetCredentialException e) {
                    call.reject(String.valueOf(e.getMessage()));
                }
            });
    }

    @PluginMethod
    public void captureScreen(PluginCall call) {
        // Screen capture is offered only from API 29. Older versions reject at once.
        if (Build.VERSION.SDK_INT < 29) { call.reject("Este teléfono no permite compartir la pantalla"); return; }
        MediaProjectionManager pm = (MediaProjectionManager)
            getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The system consent dialog's result comes back in onScreenPermission, which is found by
        // this exact name.
        startActivityForResult(call, pm.createScreenCaptureIntent(), "onScreenPermission");
    }

    @ActivityCallback
    private void onScreenPermission(PluginCall call, ActivityResult r) {
        // The saved call can be null when it was lost before the result arrived, for example after
        // the activity was recreated. Nothing can be resolved then.
        if (call == null) return;
        if (r.getResultCode() != Activity.RESULT_OK || r.getData() == null) {
            call.reject("No diste permiso para ver la pantalla");
            return;
        }
        // The pending call is handed to the capture service through a static field, and the
        // service settles it later.
        ScreenCapture.pending = call;
        // La ventana queda invisible hasta que termina la captura.
        Window w = getActivity().getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        // The original alpha and dim values are captured here so that onDone can restore them
        // exactly.
        float alpha = lp.alpha, dim = lp.dimAmount;
        lp.alpha = 0f;
        lp.dimAmount = 0f;
        w.setAttributes(lp);
        // onDone can run on a non-UI thread, so the restore is posted back to the UI thread.
        ScreenCapture.onDone = () -> getActivity().runOnUiThread(() -> {
            WindowManager.LayoutParams l = w.getAttributes();
            l.alpha = alpha;
            l.dimAmount = dim;
            w.setAttributes(l);
        });
        Intent svc = new Intent(getContext(), ScreenCapture.class)
            .putExtra("code", r.getResultCode()).putExtra("data", r.getData());
        // The consent result code and data go to a foreground service, because the platform
        // expects projection tokens to be used from one.
        ContextCompat.startForegroundService(getContext(), svc);
    }

    @PluginMethod
    public void playBuy(PluginCall call) {
        // Buying and settling the call are left entirely to PlayBilling.
        PlayBilling.buy(getActivity(), call);
    }

    // Chosen icon alias suffix, waiting for the next handleOnStop. It is null when nothing is
    // waiting.
    private String pendingIcon;

    @PluginMethod
    public void setAppIcon(PluginCall call) {
        // Guarda el ícono elegido; se aplica en handleOnStop.
        String kind = call.getString("kind", "cloud");
        // kind "cloud" adds no prefix. For example, kind "sun" with color "rojo" gives "sun_rojo",
        // and the defaults give "negro".
        pendingIcon = (kind.equals("cloud") ? "" : kind + "_") + call.getString("color", "negro");
        call.resolve();
    }

    @Override
    protected void handleOnStop() {
        super.handleOnStop();
        // With no pending choice, component states are left alone, so every stop after the first
        // is cheap.
        if (pendingIcon == null) return;
        String want = pendingIcon;
        // Cleared before the loop so the switch is applied only once, even if a later stop
        // happens.
        pendingIcon = null;
        // 12 colors times 5 prefixes make 60 launcher aliases, named pkg + ".Icon_" + prefix +
        // color, e.g. ".Icon_sun_rojo".
        String[] colores = {"negro","rojo","coral","naranja","amarillo","verde","turquesa","cielo","azul","morado","rosa","blanco"};
        android.content.pm.PackageManager pm = getContext().getPackageManager();
        String pkg = getContext().getPackageName();
        // Apagar todos y prender el elegido.
        for (String k : new String[]{ "", "storm_", "sun_", "moon_", "star_" })
            for (String c : colores) {
                String nombre = k + c;
                // Enables only the alias whose name equals the choice and disables the other 59.
                // DONT_KILL_APP keeps the process running through the change.
                pm.setComponentEnabledSetting(
                    new android.content.ComponentName(pkg, pkg + ".Icon_" + nombre),
                    nombre.equals(want)
                        ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    android.content.pm.PackageManager.DONT_KILL_APP);
            }
    }

    @PluginMethod
    public void playReview(PluginCall call) {
        com.google.android.play.core.review.ReviewManager mgr =
            com.google.android.play.core.review.ReviewManagerFactory.create(getContext());
        // A failed request rejects with "no_review". Otherwise the flow is launched with the
        // returned info.
        mgr.requestReviewFlow().addOnCompleteListener(t -> {
            if (!t.isSuccessful()) { call.reject("no_review"); return; }
            // Resolves once the flow ends. The result does not tell whether a review was written
            // or the sheet was even shown.
            mgr.launchReviewFlow(getActivity(), t.getResult())
                .addOnCompleteListener(x -> call.resolve());
        });
    }

    @PluginMethod
    public void isAssist(PluginCall call) {
        // ¿Estamos en el asistente flotante?
        JSObject o = new JSObject();
        // True only when the plugin is hosted by AssistActivity, not the main activity.
        o.put("assist", getActivity() instanceof AssistActivity);
        call.resolve(o);
    }

    @PluginMethod
    public void closeAssist(PluginCall call) {
        // Finishes only the assistant activity. In the main activity it does nothing but still
        // resolves.
        if (getActivity() instanceof AssistActivity) getActivity().finish();
        call.resolve();
    }

    @PluginMethod
    public void lyricsOverlay(PluginCall call) {
        Context ctx = getContext();
        // A missing "on" leaves the saved setting unchanged, so the call only reports the current
        // state.
        Boolean want = call.getBoolean("on");
        if (want != null)
            ctx.getSharedPreferences(LyricsService.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(LyricsService.KEY, want).apply();
        // True when this app is among the enabled notification listeners.
        boolean notif = NotificationManagerCompat
            .getEnabledListenerPackages(ctx).contains(ctx.getPackageName());
        // Turning the feature on without listener access opens the listener settings. The returned
        // notif value is still the one read before that screen opened.
        if (Boolean.TRUE.equals(want) && !notif)
            ctx.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        JSObject o = new JSObject();
        // on reads back the saved setting through LyricsService, while overlay is always reported
        // as true.
        o.put("on", LyricsService.enabled(ctx));
        o.put("notif", notif);
        o.put("overlay", true);
        call.resolve(o);
    }

    @PluginMethod
    public void wakeWord(PluginCall call) {
        Context ctx = getContext();
        // As with lyricsOverlay, a missing "on" only reads the state. When it is given, the flag
        // is saved first and then sync is called, so it sees the new value.
        Boolean want = call.getBoolean("on");
        if (want != null) {
            ctx.getSharedPreferences(WakeService.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(WakeService.KEY, want).apply();
            WakeService.sync(ctx);
        }
        // Read before the settings screen opens, so a grant made there shows up only on a later
        // call.
        boolean overlay = Settings.canDrawOverlays(ctx);
        if (Boolean.TRUE.equals(want) && !overlay)
            ctx.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + ctx.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        JSObject o = new JSObject();
        o.put("on", WakeService.enabled(ctx));
        o.put("overlay", overlay);
        call.resolve(o);
    }

    @PluginMethod
    public void recognizeSong(PluginCall call) {
        // Prueba la búsqueda de música de Google, luego Shazam y, si no, abre la app de Google en Play.
        Context ctx = getContext();
        // Tried in order. The first two target specific recognizer apps, and the last is a web
        // store link that a browser can open, so the list ends with a broadly resolvable Intent.
        Intent[] tries = {
            new Intent("com.google.android.googlequicksearchbox.MUSIC_SEARCH")
                .setPackage("com.google.android.googlequicksearchbox"),
            new Intent("com.shazam.android.intent.actions.START_TAGGING").setPackage("com.shazam.android"),
            new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox"))
        };
        // The first Intent that starts resolves ok true. If all three throw, the call resolves ok
        // false.
        for (Intent t : tries) {
            try { ctx.startActivity(t.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); call.resolve(new JSObject().put("ok", true)); return; }
            catch (Exception ignored) {}
        }
        call.resolve(new JSObject().put("ok", false));
    }

    @PluginMethod
    public void openMusicNotifications(PluginCall call) {
        // Abre los ajustes de notificaciones de la app de música detectada
        // (YouTube Music si no hay ninguna) y devuelve su nombre.
        Context ctx = getContext();
        // Uses the package recorded in LyricsService.sourcePkg when present. If it is null or
        // empty, the fixed music package is used.
        String pkg = (LyricsService.sourcePkg != null && !LyricsService.sourcePkg.isEmpty())
            ? LyricsService.sourcePkg : "com.google.android.apps.youtube.music";
        try {
            ctx.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) { }
        // The package name is the fallback label, and it is returned when the app is not installed
        // or has no label.
        String name = pkg;
        try { name = String.valueOf(ctx.getPackageManager()
            .getApplicationLabel(ctx.getPackageManager().getApplicationInfo(pkg, 0))); } catch (Exception ignored) { }
        call.resolve(new JSObject().put("app", name));
    }

    @PluginMethod
    public void sendToWatch(PluginCall call) {
        // Envía el token a todos los relojes conectados.
        String token = call.getString("token", "");
        // An empty token is rejected before any watch lookup.
        if (token.isEmpty()) { call.reject("Sin sesión"); return; }
        // Each connected node is sent the token as UTF-8 bytes on path "/bradevia/token".
        Wearable.getNodeClient(getContext()).getConnectedNodes()
            .addOnSuccessListener(nodes -> {
                for (com.google.android.gms.wearable.Node n : nodes) {
                    Wearable.getMessageClient(getContext())
                        .sendMessage(n.getId(), "/bradevia/token", token.getBytes(StandardCharsets.UTF_8));
                }
                // Resolves with the number of nodes once the sends are queued, without waiting for
                // delivery. With no watches connected it resolves watches 0.
                call.resolve(new JSObject().put("watches", nodes.size()));
            })
            .addOnFailureListener(e -> call.reject(String.valueOf(e.getMessage())));
    }

}
