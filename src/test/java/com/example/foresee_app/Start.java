/*
 * Starts the app in its host here, Robolectric, and plays the Flutter side from a calls file
 * (-Dcalls=FILE): one "channel method {json arguments}" a line, sent through the engine's
 * messenger to MainActivity's handlers, each reply printed. It also does the device's and the
 * user's part when a line asks: "device overlay on", "device notifications off", "device install
 * PACKAGE LABEL", "alarm fire", "boot", "crash" (an uncaught exception on a thread), "wait MS" and
 * "tap TEXT" (a tap on the overlay view showing TEXT). Services that the app starts are started,
 * permission prompts are granted, the speech engine reports ready, and the overlay cards,
 * notifications and activities that the app then shows are printed.
 */
package com.example.foresee_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;

import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Runs as a single JUnit test so Robolectric supplies the Android environment; the calls system
 * property must be set, since Paths.get is given its value.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private MainActivity activity;
    /**
     * Null until the app first starts the service; set back to null when a stop is seen, so a
     * later start builds a new instance.
     */
    private ServiceController<OverlayReminderService> service;
    /**
     * Compared by identity, so each permission request is answered only once even though it stays
     * the last one requested.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * The last speech engine reported ready, so a tap that creates no new engine does not report
     * readiness again.
     */
    private TextToSpeech readyTts;
    /**
     * The last printed card summary, so an unchanged screen is not printed again.
     */
    private String shown = "";
    /**
     * How many notifications have been printed, so each pass prints only the new ones.
     */
    private int notified;

    @Test
    public void start() throws Exception {
        // Android always has a default handler that ends the process; here it only says so.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.out.println("  process ends: " + e));
        // The activity is taken only through create, start and resume before the first line runs.
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // At most three parts, so JSON arguments that contain spaces stay whole in parts[2];
            // for example "foresee/system shareText {"text":"a b"}" gives channel, method and the
            // JSON.
            String[] parts = line.split(" ", 3);
            Context context = RuntimeEnvironment.getApplication();
            if (line.equals("device overlay on")) {
                ShadowSettings.setCanDrawOverlays(true);
            } else if (line.equals("device notifications off")) {
                shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
            } else if (line.startsWith("device install ")) {
                // parts[2] is "PACKAGE LABEL"; splitting it in two lets the label itself contain
                // spaces.
                String[] app = parts[2].split(" ", 2);
                OverlayReminderServiceTest.install(context.getPackageManager(), app[0], app[1]);
            } else if (line.equals("crash")) {
                Thread worker = new Thread(() -> {
                    throw new IllegalStateException("boom");
                }, "worker");
                worker.start();
                // join makes sure the default handler has finished before pump prints what
                // followed.
                worker.join();
            } else if (line.equals("alarm fire")) {
                ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
                ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
                if (alarm == null) {
                    System.out.println("  no alarm armed");
                } else {
                    // Sleeps in real time until the trigger time, so code that compares against
                    // the current time finds the reminders due; an alarm already past does not
                    // sleep, since the delay is clamped at 0.
                    Thread.sleep(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis()));
                    alarm.operation.send();
                }
            } else if (line.equals("boot")) {
                context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
            } else if (parts[0].equals("wait")) {
                // Real time and the main looper's clock both move forward by the same number of
                // milliseconds, so both code reading the current time and delayed looper tasks see
                // it pass; for example "wait 1000" moves both by one second.
                Thread.sleep(Long.parseLong(parts[1]));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(parts[1])));
            } else if (parts[0].equals("tap")) {
                // substring(4) drops the "tap " prefix; with no service running, find is given
                // null and returns null.
                View view = OverlayReminderServiceTest.find(service == null ? null : service.get().overlayContainer, line.substring(4));
                if (view == null) System.out.println("  nothing shows that text");
                else view.performClick();
                // A speech engine created by this tap gets a successful file result and a
                // successful init, once per engine.
                TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
                if (tts != null && tts != readyTts) {
                    readyTts = tts;
                    shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
                    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                }
            } else {
                // A line with no third part sends null arguments instead of an empty map.
                send(parts[0], parts[1], parts.length > 2 ? parts[2] : null);
            }
            // With no reply to wait for, pump makes just its three minimum passes.
            pump(null);
        }
    }

    private void send(String channel, String method, String json) throws Exception {
        Map<String, Object> args = null;
        if (json != null) {
            args = new HashMap<>();
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // JSON nulls become Java null instead of the JSON library's null marker; other
                // values are passed on as parsed.
                args.put(key, object.isNull(key) ? null : object.get(key));
            }
        }
        String[] reply = {null};
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, method, args,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        // Maps are copied into a TreeMap so their keys print in sorted order and
                        // the output stays the same from run to run.
                        reply[0] = "  = " + show(result instanceof Map ? new TreeMap<>((Map<?, ?>) result) : result);
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = "  = not implemented";
                    }
                });
        pump(reply);
    }

    /** Lets the app run: the main looper, started and stopped services, permission prompts. */
    private void pump(String[] reply) throws Exception {
        // At least three passes always run; after that, passes continue only while a reply is
        // awaited, up to 250 passes with 20 ms sleeps, about five seconds.
        for (int i = 0; i < 250 && (i < 3 || reply != null && reply[0] == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Every queued service start is delivered, and the first one creates the service.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(OverlayReminderService.class, started).create();
                }
                service.withIntent(started).startCommand(0, 1);
                System.out.println("  service started: " + started.getAction());
            }
            // One recorded stop per pass destroys the service and clears it, so the next start
            // creates a fresh instance.
            if (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
                System.out.println("  service stopped");
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                // Granting the permissions before delivering the result means later permission
                // checks by the app also pass.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                System.out.println("  permission prompt " + request.requestCode + " granted");
                int[] grants = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
            }
            if (reply != null && reply[0] == null) Thread.sleep(20);
        }
        // Printed once per send, after the loop, whether or not a reply came.
        if (reply != null) System.out.println(reply[0] == null ? "  (no reply)" : reply[0]);
        Intent opened;
        while ((opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Prints each started activity's data URI when it has one, and otherwise its
            // component.
            System.out.println("  opened: " + opened.getAction() + " " + (opened.getData() != null ? opened.getData() : opened.getComponent()));
        }
        List<Notification> all = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (int i = notified; i < all.size(); i++) {
            System.out.println("  notification: " + all.get(i).extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + all.get(i).extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        notified = all.size();
        List<String> cards = new ArrayList<>();
        ViewGroup container = service == null ? null : service.get().overlayContainer;
        // One line per card, made of that card's visible texts joined with " | ".
        for (int i = 0; container != null && i < container.getChildCount(); i++) {
            cards.add("  card: " + String.join(" | ", OverlayReminderServiceTest.texts(container.getChildAt(i), new ArrayList<>())));
        }
        String now = cards.isEmpty() ? "  (no cards on screen)" : String.join("\n", cards);
        // Printed only when the screen differs from the last pass, so repeated pumps stay quiet.
        if (!now.equals(shown)) System.out.println(now);
        shown = now;
    }

    private static String show(Object value) {
        String text = String.valueOf(value);
        // Strings over 160 characters print as their first 60 plus the length, so a 5000-character
        // reply shows 60 characters and "(5000 chars)"; anything else prints in full.
        return value instanceof String && text.length() > 160 ? text.substring(0, 60) + "… (" + text.length() + " chars)" : text;
    }
}
