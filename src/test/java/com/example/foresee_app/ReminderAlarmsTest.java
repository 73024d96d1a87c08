/*
 * Checks ReminderAlarms, and the receivers its alarm reaches, against Robolectric's alarm,
 * notification, display and location shadows. Reminders are a JSON array under the "reminders" key
 * of the foresee_reminders preferences. scheduleNextReminder arms an alarm for them, fireAlarm
 * sends that alarm's PendingIntent and idles the looper, and collectReliabilityStatus reports what
 * was armed, fired and last delivered. When the overlay is allowed and enabled, firing starts
 * OverlayReminderService; otherwise due reminders become notifications. The last tests call
 * platform helpers: looking up a display's rounded corner by position, and building a location
 * request from a config and delivering updates to a listener.
 */
package com.example.foresee_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.RoundedCorner;
import android.view.RoundedCorners;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import unnamed.CallbackExecutor;
import unnamed.CornerInfo;
import unnamed.LocationCallbackListener;
import unnamed.LocationRequestConfig;
import unnamed.ReminderAlarms;

/** The reminder alarm, its receiver, the reliability status and the platform helpers. */
@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric gives each test a fresh application, so both preference files start empty.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("foresee_reminders", 0);
    private final SharedPreferences flutter = context.getSharedPreferences("FlutterSharedPreferences", 0);

    private void fireAlarm() throws Exception {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // getNextScheduledAlarm removes the alarm it returns from the shadow's list; if nothing
        // was armed it returns null and this line throws.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmWithTheOverlayOnLetsTheServiceTick() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Overlay permission and the bubble flag together send the alarm to the overlay service.
        flutter.edit().putBoolean("flutter.floating_bubble_enabled", true).commit();
        // A fireAt of 1 ms is long past, so the reminder is already due when the alarm fires.
        prefs.edit().putString("reminders", "[{\"id\":\"a\",\"fireAt\":1,\"title\":\"t\"}]").commit();
        ReminderAlarms.scheduleNextReminder(context);
        fireAlarm();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OverlayReminderService.ACTION_TICK, started.getAction());
        // Firing records the time it happened under alarmFiredAt.
        assertTrue((Long) ReminderAlarms.collectReliabilityStatus(context).get("alarmFiredAt") > 0);
    }

    @Test
    public void alarmWithoutTheOverlayNotifiesDueRemindersAndRearms() throws Exception {
        long later = System.currentTimeMillis() + 3_600_000L;
        prefs.edit().putString("reminders", "[{\"id\":\"a\",\"fireAt\":1000,\"title\":\"喝水\",\"body\":\"走走\"},"
                + "{\"id\":\"b\",\"fireAt\":" + later + ",\"title\":\"later\"}]").commit();
        ReminderAlarms.scheduleNextReminder(context);
        fireAlarm();
        // Without overlay permission no service is started, and the due reminder is posted as a
        // notification instead.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("喝水", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(prefs.getString("reminders", "").contains("喝水"));
        Map<String, Object> status = ReminderAlarms.collectReliabilityStatus(context);
        // After delivery the alarm is re-armed for the remaining reminder, an hour ahead.
        assertEquals(later, status.get("nextAlarmAt"));
        // lastDueAt and lastTitle come from the delivered reminder, whose fireAt is 1000.
        assertEquals(1000L, status.get("lastDueAt"));
        assertEquals("喝水", status.get("lastTitle"));
    }

    @Test
    public void bootCountsTheRestartAndRearms() {
        prefs.edit().putString("reminders", "[{\"id\":\"a\",\"fireAt\":" + (System.currentTimeMillis() + 60_000L) + "}]").commit();
        // setPackage makes the broadcast explicit, so it reaches the app's own boot receiver.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> status = ReminderAlarms.collectReliabilityStatus(context);
        assertEquals(1, status.get("bootRestarts"));
        assertTrue((Long) status.get("lastBootAt") > 0);
        // The reminder one minute ahead is re-armed at boot, so armMode is no longer "none".
        assertFalse("none".equals(status.get("armMode")));
    }

    @Test
    public void statusFillsLastFireKeysAndStopsAtAnUnreadableOne() {
        Map<String, Object> status = ReminderAlarms.collectReliabilityStatus(context);
        // With nothing stored, the last-fire keys fall back to 0 and the empty string, and armMode
        // is "none".
        assertEquals(0L, status.get("lastDueAt"));
        assertEquals("", status.get("lastTitle"));
        assertEquals("none", status.get("armMode"));
        // The stored last-fire record is not valid JSON.
        prefs.edit().putString("reliability_last_fire", "{broken").commit();
        status = ReminderAlarms.collectReliabilityStatus(context);
        assertTrue(status.containsKey("notifications"));
        // Keys gathered before the unreadable record, such as notifications, are still there, but
        // lastDueAt is not filled in.
        assertFalse(status.containsKey("lastDueAt"));
    }

    @Test
    public void overlaySettingWinsOverTheBubbleFlagEvenWhenFalse() {
        flutter.edit().putBoolean("flutter.floating_bubble_enabled", true).commit();
        assertTrue(ReminderAlarms.isOverlayReminderEnabled(context));
        prefs.edit().putBoolean("overlay_reminder_enabled", false).commit();
        // An explicit false for overlay_reminder_enabled turns overlay reminders off even when the
        // bubble flag is on.
        assertFalse(ReminderAlarms.isOverlayReminderEnabled(context));
    }

    @Test
    public void roundedCornerPassesValidPositionsAndReportsOthers() {
        Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(0);
        DisplayInfo info = new DisplayInfo();
        display.getDisplayInfo(info);
        // Slot 0 holds a corner that claims position 5; slot 1 has radius 12 and centre (300, 12);
        // slots 2 and 3 are made from a position alone.
        info.roundedCorners = new RoundedCorners(new RoundedCorner[]{new RoundedCorner(5, 9, 9, 9),
                new RoundedCorner(1, 12, 300, 12), new RoundedCorner(2), new RoundedCorner(3)});
        // Robolectric's display shadow takes new display info only through this method, so the
        // corners are put in by reflection.
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ClassParameter.from(int.class, 0), ClassParameter.from(DisplayInfo.class, info));
        CornerInfo corner = ReminderAlarms.getRoundedCorner(display, 1);
        assertEquals(1, corner.position);
        assertEquals(12, corner.radius);
        assertEquals(300, corner.center.x);
        // Asking for position 0 finds the slot holding the invalid position 5, so the helper
        // returns null and logs the bad value.
        assertNull(ReminderAlarms.getRoundedCorner(display, 0));
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").get(0).msg.equals("Invalid position: 5"));
    }

    @Test
    public void locationRequestFollowsItsConfigAndUpdatesReachTheListener() {
        LocationRequest request = ReminderAlarms.buildLocationRequest(
                new LocationRequestConfig(5000L, LocationRequest.QUALITY_HIGH_ACCURACY, -1L, 10f));
        // The request keeps the interval and distance from the config.
        assertEquals(5000L, request.getMinUpdateIntervalMillis());
        assertEquals(10f, request.getMinUpdateDistanceMeters(), 0f);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationCallbackListener listener = new LocationCallbackListener();
        ReminderAlarms.requestUpdates(manager, LocationManager.GPS_PROVIDER, request, new CallbackExecutor(), listener);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2);
        shadowOf(manager).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        // The simulated fix reaches the listener only after the main looper is idled, and the
        // listener keeps it as lastLocation.
        assertEquals(31.2, listener.lastLocation.getLatitude(), 0.0);
    }
}
