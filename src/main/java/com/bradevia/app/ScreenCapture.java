/*
 * Captures one frame of the screen as a JPEG data URL inside a foreground service and hands it to
 * the static pending plugin call. onStartCommand posts a notification and builds a MediaProjection
 * from the "code" and "data" extras. It mirrors the screen into a virtual display backed by an
 * ImageReader and polls that reader on the main looper. The first of a frame, the six-second
 * timeout, a projection stop or an exception reaches finish, which settles the call, runs onDone
 * and releases everything. The done flag turns any later arrival into a no-op.
 */
package com.bradevia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

// Lee la pantalla UNA vez (MediaProjection → VirtualDisplay → ImageReader) y la
// entrega como JPEG en data URL. Corre como servicio en primer plano de tipo
// mediaProjection.
public class ScreenCapture extends Service {
    /**
     * Static, so it is shared across instances; finish reads and clears it, so a given call is
     * settled at most once.
     */
    static PluginCall pending = null;
    // Qué hacer al cerrar la captura (siempre, sea resuelta o no).
    static Runnable onDone = null;
    private VirtualDisplay display;
    private ImageReader reader;
    private MediaProjection projection;
    /**
     * Set just before polling begins and used only for the six-second no-frame timeout.
     */
    private long start = 0;
    /**
     * Becomes true on the first finish; the grab loop and finish both check it.
     */
    private boolean done = false;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(new NotificationChannel("screen", "Compartir pantalla", NotificationManager.IMPORTANCE_LOW));
        Notification n = (Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, "screen")
                : new Notification.Builder(this))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Bradevia está viendo tu pantalla")
            .build();
        // The foreground service is started before getMediaProjection, which on recent Android
        // versions requires a running foreground service of the mediaProjection type.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(8, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        else startForeground(8, n);

        try {
            MediaProjectionManager mgr = (MediaProjectionManager)
                getSystemService(MEDIA_PROJECTION_SERVICE);
            projection = mgr.getMediaProjection(
                intent.getIntExtra("code", 0), intent.getParcelableExtra("data"));
            // The projection callback, the grab loop and the virtual display all run on this
            // main-looper handler, so done is only read and written on one thread.
            Handler h = new Handler(Looper.getMainLooper());
            start = System.currentTimeMillis();
            // Android puede cerrar la proyección por su cuenta; sin esto, pending
            // quedaría sin respuesta.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override public void onStop() { finish(null, "Se dejó de compartir la pantalla"); }
            }, h);
            DisplayMetrics m = getResources().getDisplayMetrics();
            // Se reduce a 1080 de ancho como máximo; pantallas más chicas pasan enteras.
            float down = Math.min(1f, 1080f / m.widthPixels);
            // Example: a 1440x3200 screen gives down = 0.75 and a 1080x2400 capture; a 720-wide
            // screen keeps down = 1 and its full size.
            int w = Math.round(m.widthPixels * down), ht = Math.round(m.heightPixels * down);
            // With a buffer of two images, acquireLatestImage hands back the newest frame and
            // drops older ones.
            reader = ImageReader.newInstance(w, ht, PixelFormat.RGBA_8888, 2);
            // The one-element array lets the lambda repost itself with postDelayed.
            final Runnable[] grab = new Runnable[1];
            grab[0] = () -> {
                if (done) return;
                Image img = reader.acquireLatestImage();
                if (img == null) {
                    // The first attempt runs at 800 ms, then every 250 ms, until more than 6000 ms
                    // have passed since start.
                    if (System.currentTimeMillis() - start > 6000) finish(null, "No llegó ninguna imagen de la pantalla");
                    else h.postDelayed(grab[0], 250);
                    return;
                }
                // El plano viene con relleno por fila; se construye con él y luego se
                // recorta al ancho justo.
                Image.Plane p = img.getPlanes()[0];
                ByteBuffer buf = p.getBuffer();
                // Padding bytes per row. Example: w = 1080, pixelStride 4, rowStride 4352 gives 32
                // bytes, so the temporary bitmap is 1088 pixels wide.
                int stride = p.getRowStride() - p.getPixelStride() * w;
                Bitmap bm = Bitmap.createBitmap(w + stride / p.getPixelStride(), ht, Bitmap.Config.ARGB_8888);
                bm.copyPixelsFromBuffer(buf);
                // The image is closed as soon as its pixels are copied, handing its buffer back to
                // the reader.
                img.close();
                bm = Bitmap.createBitmap(bm, 0, 0, w, ht);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 70, out);
                // NO_WRAP keeps the Base64 on one line, as a data URL needs.
                finish("data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), null);
            };
            display = projection.createVirtualDisplay("bradevia",
                w, ht, m.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, h);
            h.postDelayed(grab[0], 800); // deja que empiecen a llegar cuadros
        } catch (Exception ex) {
            finish(null, String.valueOf(ex.getMessage()));
        }
        // START_NOT_STICKY: if the system kills the service it is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    private void finish(String dataUrl, String error) {
        if (done) return; // la proyección puede detenerse sola estando en curso el grab
        done = true;
        // Both statics are taken and cleared before use, so a new capture cannot be settled
        // through this one.
        PluginCall c = pending; pending = null;
        Runnable r = onDone; onDone = null;
        // onDone runs whether or not there is a pending call, and before that call is resolved or
        // rejected.
        if (r != null) r.run();
        if (c != null) {
            if (dataUrl != null) {
                JSObject ok = new JSObject(); ok.put("dataUrl", dataUrl); c.resolve(ok);
            } else c.reject(error == null ? "No se pudo ver la pantalla" : error);
        }
        // Each release has its own try, so one failure does not skip the rest.
        try { if (display != null) display.release(); } catch (Exception e) {}
        try { if (reader != null) reader.close(); } catch (Exception e) {}
        // stop() fires the onStop callback, which calls finish again; the done check turns that
        // into a no-op.
        try { if (projection != null) projection.stop(); } catch (Exception e) {}
        stopForeground(true); stopSelf();
    }
}
