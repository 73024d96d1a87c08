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
            Object systemService = context.getSystemService("alarm");
            systemService.getClass();
            // The same receiver, action and request code are used when arming, so the
            // PendingIntent built here matches the armed one and cancel removes it.
            Intent action = new Intent(context, (Class<?>) ReminderAlarmReceiver.class).setAction("com.example.foresee_app.REMINDER_ALARM");
            // Flags: FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT
            PendingIntent broadcast = PendingIntent.getBroadcast(context, 24301, action, 201326592);
            broadcast.getClass();
            ((AlarmManager) systemService).cancel(broadcast);
        } catch (Exception e) {
        }
        try {
            // This step sits in its own try so that stored state is reset even if cancelling the
            // alarm failed.
            context.getSharedPreferences("foresee_reminders", 0).edit().putString("reliability_arm_mode", "none").putLong("reliability_last_arm_at", 0L).apply();
        } catch (Exception e) {
        }
    }

    public static boolean isOverlayReminderEnabled(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("foresee_reminders", 0);
            // An explicit app setting wins, even when it is false; only when the key is absent
            // does the Flutter bubble flag decide, and any failure counts as disabled.
            if (sharedPreferences.contains("overlay_reminder_enabled")) {
                return sharedPreferences.getBoolean("overlay_reminder_enabled", false);
            }
            return context.getSharedPreferences("FlutterSharedPreferences", 0).getBoolean("flutter.floating_bubble_enabled", false);
        } catch (Exception e) {
            return false;
        }
    }

    public static CornerInfo getRoundedCorner(Display display, int i) {
        // RoundedCorner exists only from API level 31, so older devices get null.
        if (Build.VERSION.SDK_INT < 31) {
            return null;
        }
        RoundedCorner roundedCorner = display.getRoundedCorner(i);
        if (roundedCorner == null) {
            return null;
        }
        int position = roundedCorner.getPosition();
        // Positions 0 to 3 pass through unchanged; any other value is reported and yields null.
        if (position != 0) {
            if (position == 1) {
                position = 1;
            } else if (position == 2) {
                position = 2;
            } else if (position != 3) {
                ErrorReporter.report(Texts.concat(position, "Invalid position: "));
                return null;
            } else {
                position = 3;
            }
        }
        return new CornerInfo(position, roundedCorner.getRadius(), roundedCorner.getCenter());
    }

    /**
     * Location.isMock exists only from API level 31, so callers must check the SDK level first.
     */
    public static boolean isMockLocation(Location location) {
        return location.isMock();
    }

    public static void requestUpdates(LocationManager locationManager, String str, LocationRequest locationRequest, CallbackExecutor executor, LocationCallbackListener listener) {
        // This overload, which takes a LocationRequest and an executor, requires API level 31.
        locationManager.requestLocationUpdates(str, locationRequest, executor, listener);
    }

    public static void scheduleNextReminder(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("foresee_reminders", 0);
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
            Object systemService = context.getSystemService("alarm");
            systemService.getClass();
            Intent action = new Intent(context, (Class<?>) ReminderAlarmReceiver.class).setAction("com.example.foresee_app.REMINDER_ALARM");
            PendingIntent broadcast = PendingIntent.getBroadcast(context, 24301, action, 201326592);
            broadcast.getClass();
            AlarmManager alarmManager = (AlarmManager) systemService;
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
                    // Type 0 is RTC_WAKEUP, a wall-clock time that wakes the device, even in idle
                    // mode.
                    alarmManager.setExactAndAllowWhileIdle(0, triggerAt, broadcast);
                    armMode = "exact";
                    exactArmed = true;
                } catch (Exception e) {
                }
            }
            // Falls back to an inexact alarm when an exact one is not allowed or failed
            if (!exactArmed) {
                try {
                    alarmManager.setAndAllowWhileIdle(0, triggerAt, broadcast);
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
    public static HashMap<String, Object> collectReliabilityStatus(Context activity) {
        HashMap map = new HashMap<>();
        try {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("foresee_reminders", 0);
            boolean canScheduleExactAlarms = false;
            try {
                if (Build.VERSION.SDK_INT < 31) {
                    canScheduleExactAlarms = true;
                } else {
                    Object systemService = activity.getSystemService("alarm");
                    systemService.getClass();
                    canScheduleExactAlarms = ((AlarmManager) systemService).canScheduleExactAlarms();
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
                Object systemService = activity.getSystemService("power");
                systemService.getClass();
                // False when the power service lookup or the check fails.
                ignoringBatteryOptimizations = ((PowerManager) systemService).isIgnoringBatteryOptimizations(activity.getPackageName());
            } catch (Exception e) {
            }
            map.put("batteryWhitelist", Boolean.valueOf(ignoringBatteryOptimizations));
            // Reported as enabled when the check itself fails
            boolean notificationsEnabled = true;
            try {
                notificationsEnabled = new NotificationAccess(activity).notificationManager.areNotificationsEnabled();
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
        LocationRequest.Builder builderSetQuality = new LocationRequest.Builder(config.intervalMillis).setQuality(config.quality);
        long minUpdateInterval = config.minUpdateIntervalMillis;
        // -1 means the minimum update interval follows the regular interval
        if (minUpdateInterval == -1) {
            minUpdateInterval = config.intervalMillis;
        }
        // The maximum duration and update count keep the request running until it is removed, and
        // a maximum delay of 0 asks for updates without batching.
        return builderSetQuality.setMinUpdateIntervalMillis(minUpdateInterval).setDurationMillis(Long.MAX_VALUE).setMaxUpdates(Integer.MAX_VALUE).setMinUpdateDistanceMeters(config.minUpdateDistanceMeters).setMaxUpdateDelayMillis(0L).build();
    }
}
