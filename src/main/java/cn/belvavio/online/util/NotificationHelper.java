/*
 * Posts a local notification under an id the caller chooses. The constructor looks up the
 * NotificationManager and creates one NotificationCompat.Builder. showNotification fills that
 * builder with the tap intent, icon, texts, current time and alert defaults, then builds the
 * notification and passes it to notify.
 */
package cn.belvavio.online.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

/**
 * hint:
 * 通知中心
 */
@SuppressLint("NewApi")
public class NotificationHelper {
    int uniqueId = (int) SystemClock.uptimeMillis();
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    private int notificationId;
    private Notification notification;
    private Context context;

    /**
     * The builder and id are reused across calls, so a second showNotification replaces the
     * earlier notification instead of adding another.
     */
    public NotificationHelper(Context context, int notificationId) {
        this.notificationId = notificationId;
        this.context = context;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(this.context);
    }

    private void show() {
        notification = builder.build();
        notificationManager.notify(notificationId, notification);
    }

    private void configure(PendingIntent pendingIntent, int smallIcon, String ticker, String title, String content, boolean soundEnabled, boolean vibrateEnabled, boolean ledEnabled) {
        // 窗口提示消息
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(smallIcon);
        builder.setTicker(ticker);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setWhen(System.currentTimeMillis());
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);
        builder.setPriority(Notification.PRIORITY_MAX);
        // 提示方式：声音、振动、指示灯
        int defaults = 0;
        if (soundEnabled) {
            defaults = defaults | Notification.DEFAULT_SOUND;
        }

        if (vibrateEnabled) {
            defaults = defaults | Notification.DEFAULT_VIBRATE;
        }

        if (ledEnabled) {
            defaults = defaults | Notification.DEFAULT_LIGHTS;
        }
        builder.setDefaults(defaults);
    }

    public void showNotification(PendingIntent pendingIntent, int smallIcon, String ticker, String title, String content, boolean soundEnabled, boolean vibrateEnabled, boolean ledEnabled) {
        // configure must run before show, because show builds the notification from the builder's
        // current state.
        configure(pendingIntent, smallIcon, ticker, title, content, soundEnabled, vibrateEnabled, ledEnabled);
        show();
    }
}
