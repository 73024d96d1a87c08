/*
 * Drives MainActivity under Robolectric by sending method calls through the Flutter engine's
 * binary messenger on the "foresee/system" and "foresee/bugly" channels, then checks the replies
 * and what the app did: started intents, scheduled alarms, permission requests and the dialog
 * shown at launch. The static send helper turns alternating key/value arguments into a map, keeps
 * the reply in a one-slot array and idles the main looper so handlers that answer there finish
 * before the slot is read. setUp builds a fresh activity for each test after putting a no-op
 * default exception handler in place, and tearDown clears it. OverlayReminderServiceTest reuses
 * send.
 */
package com.example.foresee_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.util.Base64;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity's channels, reached as the Flutter side reaches them: through the engine's messenger. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Put in the reply slot when a handler calls notImplemented; a handler whose real reply was
     * this same string would look identical to the assertions.
     */
    static final Object NOT_IMPLEMENTED = "not implemented";
    private MainActivity activity;

    @Before
    public void setUp() {
        // Android always has a default handler; the crash handler hands on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        // setup() drives the activity through its whole launch, so the engine and its channels
        // exist before any test sends.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Resetting to null stops the no-op, or a handler the activity put in place, from carrying
        // over into the next test.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Keys sit at even indexes and values at odd ones, so ("text", "hi") gives {text=hi}; an odd
     * count runs past the end of the array at the last key.
     */
    static Object[] send(MainActivity activity, String channel, String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        Object[] reply = new Object[1];
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, method, args,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        // A null success is stored as the string "null", so a slot that is still
                        // null always means no reply has come yet.
                        reply[0] = result == null ? "null" : result;
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = NOT_IMPLEMENTED;
                    }
                });
        // Runs the tasks queued on the main looper; a reply posted later from another thread
        // leaves the slot null, which the requestNotification and getAppIcon tests rely on.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    private Object call(String method, Object... keyValues) {
        return send(activity, "foresee/system", method, keyValues)[0];
    }

    private Intent nextOpened() {
        // Each call removes the intent it returns from the shadow queue, so a started activity is
        // seen once, and null comes back when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void unofficialInstallGetsTheExitDialogWithChannelsConfigured() {
        // The dialog comes from the launch in setUp; the last line shows the system channel still
        // answers while the dialog is up.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("非官方正版应用，请前往官网下载", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("robolectric robolectric / Android 15 (API 35)", call("deviceSummary"));
    }

    @Test
    public void systemCallsActOnTheirArguments() {
        assertEquals(true, call("shareText", "text", "hi"));
        // shareText wraps its send intent in a chooser, so the shared text and subject sit in the
        // chooser's EXTRA_INTENT.
        Intent chooser = nextOpened();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hi", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("预见", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        // With no text argument, or with a package that is not installed, the call replies false
        // instead of opening anything.
        assertEquals(false, call("shareText"));
        assertEquals(false, call("openAppByPackage", "package", "com.example.none"));
        assertEquals(false, call("pushOverlayCard", "title", "t"));
        assertEquals(false, call("showFloatingBubble"));
        assertEquals(NOT_IMPLEMENTED, call("noSuchMethod"));
    }

    @Test
    public void missingArgumentsTakeTheirDefaults() {
        // With no hour or minute given, the alarm intent carries 0 for both, along with a default
        // message.
        assertEquals(true, call("setSystemAlarm"));
        Intent alarm = nextOpened();
        assertEquals(0, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(0, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("小见提醒", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        assertEquals(true, call("addCalendarEvent", "beginMs", 1893456000000L));
        Intent event = nextOpened();
        assertEquals("预见安排", event.getStringExtra(CalendarContract.Events.TITLE));
        // With no end given, the end is the start plus one hour: 1893456000000 + 3600000 =
        // 1893459600000.
        assertEquals(1893459600000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void requestNotificationAnswersWhenThePromptReturns() {
        // With notifications disabled, the call asks for the permission instead of replying at
        // once.
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        Object[] reply = send(activity, "foresee/system", "requestNotification");
        // Nothing has been answered yet; the reply waits for the permission result under request
        // code 1003.
        assertNull(reply[0]);
        assertEquals(1003, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1003, new String[]{"android.permission.POST_NOTIFICATIONS"},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result completes the waiting reply with false.
        assertEquals(false, reply[0]);
    }

    @Test
    public void getAppIconAnswersLaterWithAPng() throws Exception {
        // With no package argument the reply is null, which send records as "null".
        assertEquals("null", call("getAppIcon"));
        Object[] reply = send(activity, "foresee/system", "getAppIcon", "package", activity.getPackageName());
        // The icon is answered later from off the main looper, so this polls up to 200 times at 20
        // ms, about four seconds, idling each time.
        for (int i = 0; i < 200 && reply[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        byte[] png = Base64.decode((String) reply[0], Base64.NO_WRAP);
        // Bytes 1 to 3 of any PNG signature read "PNG", which shows the Base64 reply decodes to a
        // PNG image.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
    }

    @Test
    public void crashHandlerWritesTheFileThatReadAndClearUse() throws Exception {
        assertEquals("null", call("readNativeCrash"));
        // A relaunched activity in the same process keeps the one handler instead of chaining a new one.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // A second activity launched in the same process must leave the handler from setUp's
        // activity in place.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
        // The exception is thrown on its own thread so it reaches the default handler; join waits
        // until the handler has written the crash file.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        worker.start();
        worker.join();
        assertTrue(((String) call("readNativeCrash")).startsWith("thread=worker\njava.lang.IllegalStateException: boom"));
        // The first clear removes the file and replies true; the second finds nothing to remove
        // and replies false.
        assertEquals(true, call("clearNativeCrash"));
        assertEquals(false, call("clearNativeCrash"));
    }

    @Test
    public void statusShowsTheArmedAlarmUntilTheBubbleIsHidden() {
        // The bubble flag must be on for setReminders to arm an alarm, as the enabled and armMode
        // values show.
        activity.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putBoolean("flutter.floating_bubble_enabled", true).commit();
        long fireAt = System.currentTimeMillis() + 3_600_000L;
        // Two reminders are stored, but only the first counts as pending and sets the alarm time;
        // the second is of kind "care" and fires 5 ms later.
        call("setReminders", "reminders", "[{\"id\":\"a\",\"fireAt\":" + fireAt + ",\"title\":\"t\"},"
                + "{\"id\":\"c\",\"fireAt\":" + (fireAt + 5) + ",\"kind\":\"care\"}]");
        Map<?, ?> status = (Map<?, ?>) call("getReminderStatus");
        assertEquals(true, status.get("enabled"));
        assertEquals(1, status.get("pending"));
        assertEquals(fireAt, status.get("nextAt"));
        assertEquals(fireAt, status.get("nextAlarmAt"));
        assertEquals("inexact", status.get("armMode"));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(fireAt, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

        // Hiding the bubble disables reminders and cancels the armed alarm, which the status and
        // the empty alarm queue confirm.
        assertEquals(true, call("hideFloatingBubble"));
        status = (Map<?, ?>) call("getReminderStatus");
        assertEquals(false, status.get("enabled"));
        assertEquals("none", status.get("armMode"));
        assertEquals(0L, status.get("nextAlarmAt"));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void buglyChannelHandsCallsOnToCrashReport() {
        assertEquals(true, send(activity, "foresee/bugly", "setUserId", "userId", "u-42")[0]);
        // The user id is passed through to a static field on the crash-report class.
        assertEquals("u-42", com.tencent.bugly.crashreport.CrashReport.userId);
        // Methods the channel does not handle reply notImplemented.
        assertEquals(NOT_IMPLEMENTED, send(activity, "foresee/bugly", "crash")[0]);
    }
}
