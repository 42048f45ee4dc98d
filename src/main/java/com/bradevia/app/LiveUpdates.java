package com.bradevia.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * Notificación en vivo de las tareas de los agentes: ongoing, con progreso y un
 * extra que pide promoverla. En la API 36 además se pone el texto corto del chip.
 */
final class LiveUpdates {
    private static final String CHANNEL = "bradevia_live";
    /**
     * show, done and cancel share this ID, so they replace one notification instead of stacking.
     */
    private static final int ID = 7101;
    /**
     * Remembered across calls, so done() opens the same destination as the last show().
     */
    private static String lastChip = "";

    private LiveUpdates() {}

    private static NotificationManager manager(Context c) {
        // A null return means nothing is posted. That happens below API 26 or without notification
        // permission on API 33 and up.
        if (Build.VERSION.SDK_INT < 26) return null;
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return null;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Tareas de tus agentes", NotificationManager.IMPORTANCE_DEFAULT);
            // No sound on the channel, so frequent progress updates stay silent.
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
        return nm;
    }

    private static PendingIntent open(Context c) {
        // Si está corriendo una tarea del Agente, tocar lleva a la página del PC.
        // Fuera de una tarea, a la app.
        Intent intent = "Agente".equals(lastChip)
            ? new Intent(c, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse("bradevia://pc"))
            : new Intent(c, MainActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT matters because the target switches with the chip between calls that
        // use the same request code.
        return PendingIntent.getActivity(c, 20, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Actualiza la notificación en vivo de la tarea que está corriendo. */
    static void show(Context c, String title, String text, int progress, String chip) {
        // Stored before the permission check, so the tap target follows the chip even when nothing
        // is shown.
        lastChip = chip == null ? "" : chip;
        NotificationManager nm = manager(c);
        if (nm == null) return;
        Notification.Builder b = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_cloud)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(open(c))
                .setProgress(100, Math.max(0, progress), progress < 0);
        b.getExtras().putBoolean("android.requestPromotedOngoing", true);
        if (Build.VERSION.SDK_INT >= 36) {
            // Called by reflection so the code builds against SDKs that lack the method. Any
            // failure leaves the chip text unset.
            try { Notification.Builder.class.getMethod("setShortCriticalText", String.class).invoke(b, chip); }
            catch (Exception ignored) {}
        }
        nm.notify(ID, b.build());
    }

    /** La tarea terminó: misma notificación, resultado completo y se quita al tocarla. */
    static void done(Context c, String title, String summary) {
        NotificationManager nm = manager(c);
        if (nm == null) return;
        // Replaces the live notification with one that has no progress and is not ongoing.
        nm.notify(ID, new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_cloud)
                .setContentTitle(title)
                .setContentText(summary)
                .setStyle(new Notification.BigTextStyle().bigText(summary))
                .setAutoCancel(true)
                .setContentIntent(open(c))
                .build());
    }

    static void cancel(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(ID);
    }
}
