/*
 * Receives the reminder alarm that ReminderAlarms arms, and the boot broadcast. On the alarm it
 * records when it fired, then lets OverlayReminderService show the due cards when the overlay
 * reminder is on and allowed; otherwise the due reminders go out as system notifications and the
 * next alarm is armed. After a boot it counts the restart and arms the next alarm again.
 */
package com.example.foresee_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ReminderAlarms;

public final class ReminderAlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "foresee_reminder_alert";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("foresee_reminders", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            prefs.edit().putInt("reliability_boot_restarts", prefs.getInt("reliability_boot_restarts", 0) + 1)
                    .putLong("reliability_last_boot_at", now).apply();
            ReminderAlarms.scheduleNextReminder(context);
            return;
        }
        prefs.edit().putLong("reliability_alarm_fired_at", now).apply();
        if (ReminderAlarms.isOverlayReminderEnabled(context) && Settings.canDrawOverlays(context)) {
            try {
                ContextCompat.startForegroundService(context, new Intent(context, OverlayReminderService.class)
                        .setAction(OverlayReminderService.ACTION_TICK));
                return;
            } catch (Exception ignored) {
                // A service that may not start falls back to notifications.
            }
        }
        notifyDueReminders(context, prefs, now);
        ReminderAlarms.scheduleNextReminder(context);
    }

    /** Posts one notification per due reminder and writes back the ones still waiting. */
    private static void notifyDueReminders(Context context, SharedPreferences prefs, long now) {
        try {
            JSONArray stored = new JSONArray(prefs.getString("reminders", "[]"));
            JSONArray kept = new JSONArray();
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "预见提醒",
                        NotificationManager.IMPORTANCE_HIGH));
            }
            SharedPreferences.Editor editor = prefs.edit();
            for (int i = 0; i < stored.length(); i++) {
                JSONObject item = stored.optJSONObject(i);
                if (item == null) continue;
                long fireAt = item.optLong("fireAt", 0L);
                if (fireAt > now) {
                    kept.put(item);
                    continue;
                }
                Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                        ? new Notification.Builder(context, CHANNEL_ID)
                        : new Notification.Builder(context);
                String title = item.optString("title");
                nm.notify(item.optString("id").hashCode(), builder.setContentTitle(title)
                        .setContentText(item.optString("body"))
                        .setSmallIcon(android.R.drawable.ic_popup_reminder)
                        .setAutoCancel(true)
                        .build());
                if (!"care".equals(item.optString("kind"))) {
                    editor.putString("reliability_last_fire", new JSONObject().put("dueAt", fireAt)
                            .put("firedAt", now).put("delayMs", now - fireAt).put("title", title).toString());
                }
            }
            editor.putString("reminders", kept.toString()).apply();
        } catch (Exception ignored) {
        }
    }
}
