/*
 * Runs Bar Live as a foreground service with a microphone type and an ongoing notification, and
 * can add a full-screen overlay view that draws a rotating gradient border. Each onStartCommand
 * reposts the notification and adds or removes the overlay according to the "glow" extra, so a
 * later start can turn the border on or off. The static running flag is true from the first start
 * until onDestroy, which also removes the overlay; removing the view stops Glow's animator through
 * onDetachedFromWindow.
 */
package com.bradevia.app;

import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

/**
 * Bar Live de fondo, con un borde de luces opcional girando alrededor de la pantalla.
 * La ventana no toca nada: es una vista dibujada con un SweepGradient rotando, que
 * recorre el rectángulo de la pantalla hasta los bordes.
 */
public class LiveBgService extends Service {

    /**
     * Static so other classes can check it; it lasts only as long as the process.
     */
    static boolean running = false;
    /**
     * Non-null exactly while the overlay is attached to the WindowManager.
     */
    private View glow;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(new NotificationChannel("live", "Bar Live", NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification brings MainActivity back; SINGLE_TOP reuses it if it is already
        // on top.
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, "live")
            .setSmallIcon(R.drawable.ic_stat_cloud)
            .setContentTitle("Bar Live te escucha")
            .setContentText("Habla cuando quieras. Toca para volver a Bradevia.")
            .setContentIntent(open).setOngoing(true).build();
        // startForeground runs on every start command; from API 30 the typed form declares
        // microphone use.
        if (Build.VERSION.SDK_INT >= 30)
            startForeground(7, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        else startForeground(7, n);

        // A missing intent or extra means no border; without overlay permission a request for the
        // border is ignored, and glow == null keeps it from being added twice.
        boolean want = intent != null && intent.getBooleanExtra("glow", false);
        if (want && glow == null && Settings.canDrawOverlays(this)) addGlow();
        if (!want && glow != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(glow); glow = null;
        }
        // START_NOT_STICKY: after being killed the service is not recreated until something starts
        // it again.
        return START_NOT_STICKY;
    }

    private void addGlow() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        glow = new Glow(this);
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            // NOT_TOUCHABLE|NOT_FOCUSABLE: la app de abajo sigue usable. IN_SCREEN|NO_LIMITS:
            // dibujar hasta los bordes de la pantalla.
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            android.graphics.PixelFormat.TRANSLUCENT);
        // Short-edges cutout mode lets the border reach into the display cutout area on API 28 and
        // up.
        if (Build.VERSION.SDK_INT >= 28)
            p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // Glow's animator is already running from its constructor, so the border moves as soon as
        // it is added.
        wm.addView(glow, p);
    }

    @Override public void onDestroy() {
        running = false;
        if (glow != null) { ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(glow); glow = null; }
        super.onDestroy();
    }

    /** El borde: un trazo con gradiente de colores barriendo alrededor, más un halo difuso. */
    static class Glow extends View {
        /**
         * paint is the thin sharp stroke and soft the wide blurred halo; onDraw gives both the
         * same shader.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint soft = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();
        private float angle = 0f;
        private final ValueAnimator va = ValueAnimator.ofFloat(0, 360);
        /**
         * Field initializers run after super(c), so getResources already works here.
         */
        private final float density = getResources().getDisplayMetrics().density;

        Glow(Context c) {
            super(c);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4f * density);
            soft.setStyle(Paint.Style.STROKE);
            soft.setStrokeWidth(14f * density);
            soft.setAlpha(90);
            soft.setMaskFilter(new BlurMaskFilter(10f * density, BlurMaskFilter.Blur.NORMAL));
            setLayerType(View.LAYER_TYPE_SOFTWARE, null); // el blur pide software
            // One full turn every 4 seconds at constant speed. Each frame stores the angle and
            // requests a redraw, until the border leaves the screen.
            va.setDuration(4000);
            va.setRepeatCount(ValueAnimator.INFINITE);
            va.setInterpolator(new LinearInterpolator());
            va.addUpdateListener(anim -> { angle = (float) anim.getAnimatedValue(); invalidate(); });
            va.start();
        }

        /**
         * Cancelling stops the animator from invalidating a view that is no longer shown.
         */
        @Override protected void onDetachedFromWindow() { va.cancel(); super.onDetachedFromWindow(); }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float r = 44f * density, inset = 2f * density;
            // The first and last colors match so the sweep has no seam where 360° meets 0°.
            int[] colors = { 0xFFB8F5A0, 0xFF7FD3FF, 0xFF9B8CFF, 0xFFE59BFF, 0xFFFFE08A, 0xFFB8F5A0 };
            SweepGradient sg = new SweepGradient(w / 2f, h / 2f, colors, null);
            // The gradient rotates around the view's center; 1 second into a turn the angle is
            // 90°.
            matrix.setRotate(angle, w / 2f, h / 2f);
            sg.setLocalMatrix(matrix);
            paint.setShader(sg); soft.setShader(sg);
            // The 2dp inset equals half the 4dp stroke, so the sharp line's outer edge touches the
            // screen edge.
            RectF rect = new RectF(inset, inset, w - inset, h - inset);
            // The halo is drawn first so the sharp line sits on top of it.
            canvas.drawRoundRect(rect, r, r, soft);
            canvas.drawRoundRect(rect, r, r, paint);
        }
    }
}
