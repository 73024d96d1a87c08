/*
 * Arms, cancels and reports a single repeating reminder alarm whose state lives in the
 * "foresee_reminders" preferences. scheduleNextReminder picks the earliest pending reminder and
 * arms one broadcast for it, and cancelReminderAlarm removes that broadcast. Both record the arm
 * mode and time, which collectReliabilityStatus later reads back together with permission and
 * battery checks. The remaining helpers wrap Android APIs available from level 31 for rounded
 * corners, mock-location checks, location requests and notification actions.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;
import android.view.RoundedCorner;

import com.example.foresee_app.MainActivity;
import com.example.foresee_app.ReminderAlarmReceiver;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ReminderAlarms {
    public static void cancelReminderAlarm(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The same receiver, action and request code are used when arming, so the
            // PendingIntent built here matches the armed one and cancel removes it.
            Intent action = new Intent(context, ReminderAlarmReceiver.class).setAction("com.example.foresee_app.REMINDER_ALARM");
            PendingIntent broadcast = PendingIntent.getBroadcast(context, 24301, action, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(broadcast);
        } catch (Exception e) {
        }
        try {
            // This step sits in its own try so that stored state is reset even if cancelling the
            // alarm failed.
            context.getSharedPreferences("foresee_reminders", Context.MODE_PRIVATE).edit().putString("reliability_arm_mode", "none").putLong("reliability_last_arm_at", 0L).apply();
        } catch (Exception e) {
        }
    }

    public static boolean isOverlayReminderEnabled(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("foresee_reminders", Context.MODE_PRIVATE);
            // An explicit app setting wins, even when it is false; only when the key is absent
            // does the Flutter bubble flag decide, and any failure counts as disabled.
            if (sharedPreferences.contains("overlay_reminder_enabled")) {
                return sharedPreferences.getBoolean("overlay_reminder_enabled", false);
            }
            return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getBoolean("flutter.floating_bubble_enabled", false);
        } catch (Exception e) {
            return false;
        }
    }

    public static CornerInfo getRoundedCorner(Display display, int position) {
        // RoundedCorner exists only from API level 31, so older devices get null.
        if (Build.VERSION.SDK_INT < 31) {
            return null;
        }
        RoundedCorner roundedCorner = display.getRoundedCorner(position);
        if (roundedCorner == null) {
            return null;
        }
        int cornerPosition = roundedCorner.getPosition();
        // Positions 0 to 3 pass through unchanged; any other value is reported and yields null.
        if (cornerPosition < 0 || cornerPosition > 3) {
            ErrorReporter.report(Texts.concat(cornerPosition, "Invalid position: "));
            return null;
        }
        return new CornerInfo(cornerPosition, roundedCorner.getRadius(), roundedCorner.getCenter());
    }

    /**
     * Location.isMock exists only from API level 31, so callers must check the SDK level first.
     */
    public static boolean isMockLocation(Location location) {
        return location.isMock();
    }

    public static void requestUpdates(LocationManager locationManager, String provider, LocationRequest locationRequest, CallbackExecutor executor, LocationCallbackListener listener) {
        // This overload, which takes a LocationRequest and an executor, requires API level 31.
        locationManager.requestLocationUpdates(provider, locationRequest, executor, listener);
    }

    public static void scheduleNextReminder(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("foresee_reminders", Context.MODE_PRIVATE);
            // A missing list defaults to "[]", which leaves nextFireAt at 0 and leads to
            // cancellation.
            String remindersJson = sharedPreferences.getString("reminders", "[]");
            if (remindersJson == null) {
                remindersJson = "[]";
            }
            long nextFireAt = 0;
            try {
                JSONArray reminders = new JSONArray(remindersJson);
                int length = reminders.length();
                long earliest = 0;
                for (int i = 0; i < length; i++) {
                    JSONObject reminder = reminders.optJSONObject(i);
                    // Entries that are not objects, or that have no fireAt, count as 0 and are
                    // skipped, so [0, 5000, 3000] yields 3000.
                    long fireAt = reminder != null ? reminder.optLong("fireAt", 0L) : 0L;
                    if (fireAt > 0 && (earliest == 0 || fireAt < earliest)) {
                        earliest = fireAt;
                    }
                }
                nextFireAt = earliest;
            } catch (Exception e) {
            }
            // A zero result, whether from an empty list, no positive times or a parse failure,
            // cancels the alarm and resets the stored state.
            if (nextFireAt <= 0) {
                cancelReminderAlarm(context);
                return;
            }
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent action = new Intent(context, ReminderAlarmReceiver.class).setAction("com.example.foresee_app.REMINDER_ALARM");
            PendingIntent broadcast = PendingIntent.getBroadcast(context, 24301, action, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            long now = System.currentTimeMillis();
            long minDelay = 1000;
            long earliestAllowed = now + minDelay;
            // Never arm for less than a second from now
            long triggerAt = nextFireAt < earliestAllowed ? earliestAllowed : nextFireAt;
            String armMode = "none";
            boolean exactArmed = false;
            // Below API level 31 exact alarms need no special grant; on later levels the grant is
            // checked before trying.
            if (Build.VERSION.SDK_INT < 31 || alarmManager.canScheduleExactAlarms()) {
                try {
                    // A wall-clock time that wakes the device, even in idle mode.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, broadcast);
                    armMode = "exact";
                    exactArmed = true;
                } catch (Exception e) {
                }
            }
            // Falls back to an inexact alarm when an exact one is not allowed or failed
            if (!exactArmed) {
                try {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, broadcast);
                    armMode = "inexact";
                } catch (Exception e) {
                    armMode = "none";
                }
            }
            // The arm time and mode are what collectReliabilityStatus reports as nextAlarmAt and
            // armMode; "none" is stored when both attempts failed.
            sharedPreferences.edit().putLong("reliability_last_arm_at", triggerAt).putString("reliability_arm_mode", armMode).apply();
        } catch (Exception e) {
        }
    }

    public static void setAuthNotRequired(Notification.Action.Builder builder) {
        // Notification.Action.Builder.setAuthenticationRequired requires API level 31.
        builder.setAuthenticationRequired(false);
    }

    /**
     * Builds the status map step by step; if a step throws outside its own try, such as an
     * unreadable reliability_last_fire JSON, the map is returned with only the keys added so far.
     */
    public static HashMap<String, Object> collectReliabilityStatus(Context context) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("foresee_reminders", Context.MODE_PRIVATE);
            boolean canScheduleExactAlarms = false;
            try {
                if (Build.VERSION.SDK_INT < 31) {
                    canScheduleExactAlarms = true;
                } else {
                    canScheduleExactAlarms = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
                }
            } catch (Exception e) {
            }
            // True below API level 31, and false when the check on a later level throws.
            map.put("exactAlarm", Boolean.valueOf(canScheduleExactAlarms));
            String armMode = sharedPreferences.getString("reliability_arm_mode", "none");
            if (armMode == null) {
                armMode = "none";
            }
            map.put("armMode", armMode);
            map.put("nextAlarmAt", Long.valueOf(sharedPreferences.getLong("reliability_last_arm_at", 0L)));
            map.put("alarmFiredAt", Long.valueOf(sharedPreferences.getLong("reliability_alarm_fired_at", 0L)));
            map.put("bootRestarts", Integer.valueOf(sharedPreferences.getInt("reliability_boot_restarts", 0)));
            map.put("lastBootAt", Long.valueOf(sharedPreferences.getLong("reliability_last_boot_at", 0L)));
            boolean ignoringBatteryOptimizations = false;
            try {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // False when the power service lookup or the check fails.
                ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            } catch (Exception e) {
            }
            map.put("batteryWhitelist", Boolean.valueOf(ignoringBatteryOptimizations));
            // Reported as enabled when the check itself fails
            boolean notificationsEnabled = true;
            try {
                notificationsEnabled = new NotificationAccess(context).notificationManager.areNotificationsEnabled();
            } catch (Exception e) {
            }
            map.put("notifications", Boolean.valueOf(notificationsEnabled));
            String lastFire = sharedPreferences.getString("reliability_last_fire", "");
            if (lastFire == null) {
                lastFire = "";
            }
            // The last-fire keys are always filled in, with zeros and an empty title when nothing
            // has fired yet.
            if (lastFire.length() > 0) {
                JSONObject jsonObject = new JSONObject(lastFire);
                map.put("lastDueAt", Long.valueOf(jsonObject.optLong("dueAt", 0L)));
                map.put("lastFiredAt", Long.valueOf(jsonObject.optLong("firedAt", 0L)));
                map.put("lastDelayMs", Long.valueOf(jsonObject.optLong("delayMs", 0L)));
                map.put("lastTitle", jsonObject.optString("title", ""));
            } else {
                map.put("lastDueAt", 0L);
                map.put("lastFiredAt", 0L);
                map.put("lastDelayMs", 0L);
                map.put("lastTitle", "");
            }
        } catch (Exception e) {
        }
        return map;
    }

    public static LocationRequest buildLocationRequest(LocationRequestConfig config) {
        LocationRequest.Builder builder = new LocationRequest.Builder(config.intervalMillis).setQuality(config.quality);
        long minUpdateInterval = config.minUpdateIntervalMillis;
        // -1 means the minimum update interval follows the regular interval
        if (minUpdateInterval == -1) {
            minUpdateInterval = config.intervalMillis;
        }
        // The maximum duration and update count keep the request running until it is removed, and
        // a maximum delay of 0 asks for updates without batching.
        return builder.setMinUpdateIntervalMillis(minUpdateInterval).setDurationMillis(Long.MAX_VALUE).setMaxUpdates(Integer.MAX_VALUE).setMinUpdateDistanceMeters(config.minUpdateDistanceMeters).setMaxUpdateDelayMillis(0L).build();
    }
}
