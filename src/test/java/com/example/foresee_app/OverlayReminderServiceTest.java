/*
 * Exercises OverlayReminderService's overlay cards by sending MainActivity calls and then starting
 * the service by hand from each service intent the app queued, since Robolectric only records a
 * service start. setUp allows overlays and turns on the bubble flag in FlutterSharedPreferences
 * before any call. The texts and find helpers walk the view tree depth first, to read a card's
 * visible texts in order and to pick out the view showing a given text; install registers a
 * launchable package. Start reuses all three helpers. Tests click views, move the main looper's
 * clock forward, and check the overlay container, the stored reminder list, the clipboard, started
 * activities and speech playback.
 */
package com.example.foresee_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Overlay cards as MainActivity's calls bring them up through OverlayReminderService. */
@RunWith(RobolectricTestRunner.class)
public class OverlayReminderServiceTest {
    private MainActivity activity;
    /**
     * Built on the first started intent and reused for later ones, so every start command reaches
     * the same service instance during a test.
     */
    private ServiceController<OverlayReminderService> controller;

    @Before
    public void setUp() {
        // Overlay permission is granted before the activity is built, so the app can choose to
        // start the overlay service.
        ShadowSettings.setCanDrawOverlays(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putBoolean("flutter.floating_bubble_enabled", true).commit();
    }

    /** Calls MainActivity, then starts the service as Android would from what it asked for. */
    private OverlayReminderService call(String method, Object... keyValues) {
        MainActivityTest.send(activity, "foresee/system", method, keyValues);
        Intent started;
        // Drains every service start the call queued, in order.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (controller == null) controller = Robolectric.buildService(OverlayReminderService.class, started).create();
            // Each intent is delivered as its own start command, with flags 0 and start id 1.
            controller.withIntent(started).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Requires that at least one call in the test has started the service; otherwise
        // controller is still null here.
        return controller.get();
    }

    /** The texts of the visible text views in a view, in order. */
    static List<String> texts(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, so nothing under it is collected.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString().trim());
        // The instanceof check is part of the loop condition, so a view that is not a group runs
        // no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    static TextView find(View view, String text) {
        // Unlike texts, this ignores visibility and returns the first match in depth-first order;
        // a null view matches nothing and gives null, which Start relies on when no service is
        // running.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Installs an app with a launcher activity, as the device would have it. */
    static void install(PackageManager pm, String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The label is given as nonLocalizedLabel, so it is used as the app's label without any
        // resource lookup.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(info);
        // A MAIN/LAUNCHER filter on an activity named PACKAGE.Main makes the package appear to
        // queries for launchable apps.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addActivityIfNotPresent(main);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void pushedCardShowsItsTextsAndGoesOnDismiss() {
        OverlayReminderService service = call("pushOverlayCard", "title", "开会", "content", "三点", "advice", "早点出发");
        List<String> shown = texts(service.overlayContainer, new ArrayList<>());
        // Order follows the view tree: header and close mark, then the title, content and advice,
        // then the play, open and dismiss buttons.
        assertEquals(List.of("小见 · 主动提醒", "✕", "开会", "三点", "早点出发", "🔊 播放建议", "打开小见", "知道了"), shown);
        find(service.overlayContainer, "知道了").performClick();
        // Dismissing the only card removes the overlay and leaves the container null.
        assertNull(service.overlayContainer);
    }

    @Test
    public void dueRemindersShowOnTheTickAndCareCardsCloseThemselves() {
        long later = System.currentTimeMillis() + 3_600_000L;
        // Reminder a has a fireAt of 1000 ms, long past, so it is due at once; b is due an hour
        // from now.
        OverlayReminderService service = call("setReminders", "reminders", "[{\"id\":\"a\",\"fireAt\":1000,\"title\":\"喝水\","
                + "\"dest\":\"中山公园\"},{\"id\":\"b\",\"fireAt\":" + later + ",\"title\":\"later\"}]");
        // Moving the looper clock forward one second runs the service's delayed check, which shows
        // the due reminder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Index 2 is the title, after the header and close mark, as in the card layout above.
        assertEquals("喝水", texts(service.overlayContainer, new ArrayList<>()).get(2));
        assertTrue(texts(service.overlayContainer, new ArrayList<>()).contains("开始导航"));
        String stored = activity.getSharedPreferences("foresee_reminders", 0).getString("reminders", "");
        // The fired reminder is dropped from the stored list while the future one is kept.
        assertFalse(stored.contains("喝水"));
        assertTrue(stored.contains("later"));

        call("setCareReminders", "reminders", "[{\"id\":\"c\",\"fireAt\":1000,\"title\":\"关怀\",\"kind\":\"care\"}]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The care card is stacked as a second child beside the first card.
        assertEquals(2, service.overlayContainer.getChildCount());
        assertEquals("小见", texts(service.overlayContainer.getChildAt(1), new ArrayList<>()).get(0));
        // Twelve seconds later the care card has closed by itself, leaving the first card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(1, service.overlayContainer.getChildCount());
    }

    @Test
    public void tickSkipsCareInCareModeAndLeavesMalformedListsAlone() {
        // showFloatingBubble starts the service without putting up a card, so processReminders can
        // be called directly.
        OverlayReminderService service = call("showFloatingBubble");
        // careMode is static, so it is reset in finally to keep it from leaking into other tests.
        OverlayReminderService.careMode = true;
        try {
            activity.getSharedPreferences("foresee_reminders", 0).edit()
                    .putString("reminders", "[{\"id\":\"c\",\"fireAt\":1,\"title\":\"关怀\",\"kind\":\"care\"}]").commit();
            service.processReminders();
            assertNull(service.overlayContainer);
            // A due care reminder is not shown in care mode, yet it is still removed, leaving an
            // empty list.
            assertEquals("[]", activity.getSharedPreferences("foresee_reminders", 0).getString("reminders", ""));
        } finally {
            OverlayReminderService.careMode = false;
        }
        // The second element is a number, not an object, so the list cannot be read as reminders.
        String malformed = "[{\"id\":\"a\",\"fireAt\":1,\"title\":\"t\"},5]";
        activity.getSharedPreferences("foresee_reminders", 0).edit().putString("reminders", malformed).commit();
        service.processReminders();
        assertNull(service.overlayContainer);
        // A list that cannot be read is left exactly as stored, and no card is shown.
        assertEquals(malformed, activity.getSharedPreferences("foresee_reminders", 0).getString("reminders", ""));
    }

    @Test
    public void rideRowListsInstalledRideAppsAndOpensOneWithTheDestinationCopied() {
        install(activity.getPackageManager(), "com.sdu.didi.psnger", "滴滴出行");
        install(activity.getPackageManager(), "com.example.t3", "T3出行");
        // Two packages are ride apps and one is not; only the first two should be offered in the
        // ride row.
        install(activity.getPackageManager(), "com.example.music", "音乐");
        OverlayReminderService service = call("pushOverlayCard", "title", "去公园", "dest", "中山公园");
        // Tapping the ride button adds one row for each installed ride app under its label.
        find(service.overlayContainer, "🚕 去打车").performClick();
        List<String> shown = texts(service.overlayContainer, new ArrayList<>());
        assertTrue(shown.contains("🚕  滴滴出行"));
        assertTrue(shown.contains("🚕  T3出行"));
        assertFalse(shown.contains("🚕  音乐"));
        // Choosing an app copies the destination to the clipboard, opens that package and closes
        // the card.
        find(service.overlayContainer, "🚕  T3出行").performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("中山公园", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("com.example.t3", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
        assertNull(service.overlayContainer);
    }

    @Test
    public void actionOpensTheDestinationInAMapApp() {
        OverlayReminderService service = call("pushOverlayCard", "title", "去公园", "action", "开始导航", "dest", "中山公园");
        find(service.overlayContainer, "开始导航").performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The map intent's data carries the destination percent-encoded as UTF-8 in its keywords
        // parameter.
        assertTrue(opened.getDataString().startsWith("androidamap://poi?sourceApplication=foresee&keywords=%E4%B8%AD"));
        assertNull(service.overlayContainer);
    }

    @Test
    public void adviceButtonSpeaksTheAdviceAndStopsOnASecondTap() {
        OverlayReminderService service = call("pushOverlayCard", "title", "开会", "advice", "早点出发");
        TextView play = find(service.overlayContainer, "🔊 播放建议");
        play.performClick();
        // The tap created a speech engine; the test reports a successful file result and a
        // successful init, so the advice is written to a file and played.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("早点出发", shadowOf(tts).getLastSynthesizeToFileText());
        // While playing, the button text switches to the stop label, and the media player is
        // running.
        assertEquals("⏹ 停止播放", play.getText().toString());
        assertTrue(service.mediaPlayer.isPlaying());
        play.performClick();
        assertEquals("🔊 播放建议", play.getText().toString());
        // The second tap stops playback, releases the player to null and restores the play label.
        assertNull(service.mediaPlayer);
    }
}
