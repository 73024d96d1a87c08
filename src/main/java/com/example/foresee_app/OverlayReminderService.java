/*
 * Keeps a foreground service alive with an ongoing notification and shows reminder cards in a
 * system overlay window at the top of the screen. Cards come from two paths. An ACTION_PUSH_CARD
 * intent carries the card fields directly. An ACTION_TICK intent, or the tick task posted on
 * mainHandler, leads to processReminders, which reads a JSON array from shared preferences, shows
 * cards for due entries, writes the rest back and asks ReminderAlarms for the next alarm. showCard
 * builds each card in code and appends it to one shared overlayContainer, adding the window only
 * for the first card; removeCard removes the window once it is empty. Advice playback state
 * (mediaPlayer, tts, currentAdviceView, hideTask) is shared by all cards and cleared by
 * stopPlayback.
 */
package com.example.foresee_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ReminderClickListener;
import unnamed.ShowRidesListener;
import unnamed.PositionRetryTask;
import unnamed.AutoDismissTask;
import unnamed.Reminder;
import unnamed.PostLayoutTask;
import unnamed.TickTask;
import unnamed.SynthesisListener;
import unnamed.RideOption;
import unnamed.ReminderAlarms;
import unnamed.EmptyLists;
import unnamed.RideAppScanner;
import unnamed.ListUtils;
import unnamed.DismissListener;
import unnamed.SpeakAdviceListener;

/**
 * 在屏幕顶部以悬浮窗弹出预见卡片；作为前台服务常驻，并定时扫描到期的提醒。
 */
public final class OverlayReminderService extends Service {

    /**
     * Log tag, used only by the position log in alignBelowStatusBar.
     */
    private static final String TAG = "ForeseeOverlay";

    /**
     * Intent actions read in onStartCommand; PUSH_CARD reads the extras kind, title, content,
     * action, pkg, dest and advice.
     */
    public static final String ACTION_PUSH_CARD = "com.example.foresee_app.PUSH_CARD";
    public static final String ACTION_TICK = "com.example.foresee_app.TICK";

    /**
     * The channel is created lazily in buildNotification on API 26+; the id is the one passed to
     * startForeground.
     */
    private static final String CHANNEL_ID = "foresee_reminder_channel";
    private static final int NOTIFICATION_ID = 1001;

    /** 为 true 时，到期的关怀提醒只从列表移除、不弹卡。 */
    public static volatile boolean careMode;

    /** 服务是否在运行：onCreate 置 true，onDestroy 置 false。 */
    public static volatile boolean running = false;

    /** MainActivity 是否在前台：onResume 置 true，onPause/onDestroy 置 false。 */
    public static volatile boolean appInForeground;

    /**
     * Delay before the tick task posted from onCreate or onStartCommand first runs.
     */
    private static final long TICK_MS = 1000L;

    public WindowManager windowManager;
    /**
     * Non-null only while the overlay window holds at least one card; removeCard sets it back to
     * null after the last card goes, so the next showCard adds a fresh window.
     */
    public LinearLayout overlayContainer;
    /**
     * Set by each alerting showCard call and stopped and cleared by stopRingtone.
     */
    public Ringtone ringtone;

    /** 用于把建议合成为音频文件。 */
    public TextToSpeech tts;

    public MediaPlayer mediaPlayer;

    /** 最近一张卡片上的建议文字。 */
    public TextView currentAdviceView;

    /** 停止播放时一并取消的待执行任务。 */
    public TickTask hideTask;

    /**
     * Non-null means a tick task has been posted; both lifecycle methods check it so only one is
     * posted, and onDestroy removes it and nulls it.
     */
    public TickTask tickTask;

    /**
     * Bound to the main looper, so posted tasks run on the same thread as the service callbacks
     * and may touch views.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate() {
        super.onCreate();
        // Set before startForeground. If that call fails, stopSelf leads to onDestroy, which sets
        // the flag back to false.
        running = true;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // 前台服务启动失败时直接停掉自己
        try {
            // Must succeed before any other setup; on failure the method returns without posting
            // the tick task or scheduling alarms.
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (Exception e) {
            try { stopSelf(); } catch (Exception ignored) {}
            return;
        }
        if (tickTask == null) {
            tickTask = new TickTask(this, 0);
            mainHandler.postDelayed(tickTask, TICK_MS);
        }
        // Arms the next alarm on every service start, so due reminders are still reached while the
        // service is not running.
        ReminderAlarms.scheduleNextReminder(this);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A START_STICKY restart can deliver a null intent; the action then stays null and
            // neither branch runs, but the tick task is still re-posted below.
            String action = intent != null ? intent.getAction() : null;
            if (ACTION_PUSH_CARD.equals(action)) {
                String kind = intent.getStringExtra("kind");
                // Every missing extra becomes an empty string so showCard's length checks never
                // see null. Title falls back to the brand name, so a pushed card is never dropped
                // by showCard's empty check.
                if (kind == null) kind = "";
                String title = intent.getStringExtra("title");
                if (title == null) title = "小见";
                String body = intent.getStringExtra("content");
                if (body == null) body = "";
                String actionLabel = intent.getStringExtra("action");
                if (actionLabel == null) actionLabel = "";
                String pkg = intent.getStringExtra("pkg");
                if (pkg == null) pkg = "";
                String dest = intent.getStringExtra("dest");
                if (dest == null) dest = "";
                String advice = intent.getStringExtra("advice");
                if (advice == null) advice = "";
                // Only kind "reminder" vibrates and rings for a pushed card; any other kind,
                // including an empty one, is shown silently.
                showCard(title, body, actionLabel, pkg, dest, advice, kind.equals("reminder"), kind);
            } else if (ACTION_TICK.equals(action)) {
                // Due reminders are handled first, and then the alarm is re-armed from whatever
                // remains stored.
                processReminders();
                ReminderAlarms.scheduleNextReminder(this);
            }
        } catch (Exception ex) {
        }
        // 计时任务不在时重新挂上
        if (tickTask == null) {
            tickTask = new TickTask(this, 0);
            mainHandler.postDelayed(tickTask, TICK_MS);
        }
        return START_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        running = false;
        // Teardown order: stop sound, drop the tick task so it cannot run on a dead service, stop
        // playback, remove the window, then release media and speech objects.
        stopRingtone();
        if (tickTask != null) mainHandler.removeCallbacks(tickTask);
        tickTask = null;
        stopPlayback();
        // 移除悬浮窗
        try {
            if (overlayContainer != null && windowManager != null) {
                windowManager.removeView(overlayContainer);
            }
        } catch (Exception ignored) {}
        overlayContainer = null;
        try { if (mediaPlayer != null) mediaPlayer.release(); } catch (Exception ignored) {}
        mediaPlayer = null;
        // 先停止合成再关闭引擎
        try {
            // stop is called before shutdown so a synthesis in progress is cancelled before the
            // engine is released.
            if (tts != null) tts.stop();
            if (tts != null) tts.shutdown();
        } catch (Exception ignored) {}
        tts = null;
        super.onDestroy();
    }

    /** 扫描已存的提醒：到点的弹卡并从列表移除，有变化时写回并排下一个闹钟。 */
    public final void processReminders() {
        // Reminders live as one JSON array string under key "reminders"; "[]" is the default when
        // nothing is stored.
        SharedPreferences prefs = getSharedPreferences("foresee_reminders", MODE_PRIVATE);
        String raw = prefs.getString("reminders", "[]");
        if (raw == null) raw = "[]";
        // 解析失败时按空列表处理
        List<Reminder> items;
        try {
            // A single malformed element makes the whole parse fail, and the list then counts as
            // empty for this pass. optString gives "" for a missing key, so requireNonNull passes,
            // and a missing fireAt reads as 0, which is always due.
            JSONArray arr = new JSONArray(raw);
            items = new ArrayList<Reminder>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                items.add(new Reminder(
                        Objects.requireNonNull(o.optString("id")), o.optLong("fireAt"),
                        Objects.requireNonNull(o.optString("title")),
                        Objects.requireNonNull(o.optString("body")),
                        Objects.requireNonNull(o.optString("dest")),
                        Objects.requireNonNull(o.optString("pkg")),
                        Objects.requireNonNull(o.optString("advice")),
                        Objects.requireNonNull(o.optString("kind"))));
            }
        } catch (Exception e) {
            items = EmptyLists.EMPTY;
        }
        // Copied into a fresh ArrayList so the removals below act on a list this method owns.
        items = new ArrayList<Reminder>(items);
        // Returns without writing when nothing is stored or parsing failed.
        if (items.isEmpty()) return;

        long now = System.currentTimeMillis();
        boolean anyFired = false;
        // 遍历副本，才能在循环中从原列表移除
        for (Reminder it : ListUtils.toList(items)) {
            // Example: fireAt 1000 and now 1500 make the entry due, and delayMs 500 is recorded.
            // Equal timestamps also count as due.
            if (it.fireAt <= now) {
                // In care mode a due care reminder is dropped without a card, but it still counts
                // as fired so the shortened list is written back.
                if (it.kind.equals("care") && careMode) {
                    items.remove(it); anyFired = true; continue;
                }
                // Entries with a destination get a navigation label. showCard falls back to the
                // same default label when the action text is empty.
                String ctaLabel = it.dest.length() > 0 ? "开始导航" : "打开小见";
                // 非关怀类提醒会震动并响铃
                showCard(it.title, it.body, ctaLabel, it.pkg, it.dest, it.advice,
                        !it.kind.equals("care"), it.kind);
                if (!it.kind.equals("care")) {
                    // 记录最近一次触发的延迟
                    try {
                        getSharedPreferences("foresee_reminders", MODE_PRIVATE)
                                .edit().putString("reliability_last_fire",
                                        new JSONObject()
                                                .put("dueAt", it.fireAt)
                                                .put("firedAt", now)
                                                .put("delayMs", now - it.fireAt)
                                                .put("title", it.title)
                                                .toString()).apply();
                    } catch (Exception ignored) {}
                }
                items.remove(it); anyFired = true;
            }
        }
        // When nothing came due, the stored list and the alarm are left as they were.
        if (!anyFired) return;

        // 写回剩余的提醒
        SharedPreferences.Editor e = prefs.edit();
        String json;
        try {
            JSONArray out = new JSONArray();
            for (int i = 0; i < items.size(); i++) {
                Reminder r = items.get(i);
                JSONObject o = new JSONObject();
                o.put("id", r.id); o.put("fireAt", r.fireAt);
                o.put("title", r.title); o.put("body", r.body);
                o.put("dest", r.dest); o.put("pkg", r.pkg);
                o.put("advice", r.advice); o.put("kind", r.kind);
                out.put(o);
            }
            // Fields are written back under the same keys they were read from, so the next pass
            // parses them the same way.
            json = out.toString();
        } catch (Exception ex) { json = "[]"; }
        e.putString("reminders", json).apply();
        // Re-armed from the shortened list so the alarm points at the earliest reminder still
        // waiting.
        ReminderAlarms.scheduleNextReminder(this);
    }

    /** 前台服务的常驻通知。 */
    public final Notification buildNotification() {
        // Channels exist only from API 26. The channel is created once, when the lookup returns
        // null, and IMPORTANCE_MIN keeps the ongoing notification unobtrusive.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel ch = nm.getNotificationChannel(CHANNEL_ID);
            if (ch == null) {
                ch = new NotificationChannel(CHANNEL_ID, "预见智能管家",
                        NotificationManager.IMPORTANCE_MIN);
                ch.setDescription("让「预见」在手机屏幕顶部弹出任务提醒");
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android releases;
        // FLAG_UPDATE_CURRENT refreshes any existing intent with request code 0.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The builder that takes a channel id exists only from API 26, so older releases use the
        // single-argument constructor.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        return b.setContentTitle("预见智能管家")
                .setContentText("正在使用预见智能管家 · 到点会在屏幕顶部提醒你")
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    /** 在屏幕顶部叠一张预见卡片。
     *  参数：标题 / 正文 / CTA 文案 / 包名 / dest（地点）/ advice（建议）/ alert（震动并响铃）/ kind。 */
    public final void showCard(String title, String body, String action, String pkg,
                               String dest, String advice, boolean alert, String kind) {
        // A card with neither title nor body is dropped before any vibration or sound.
        if (body.length() == 0 && title.length() == 0) return;
        if (alert) {
            try {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= 26) {
                    // The timing array alternates off and on: 0 ms delay, 350 on, 120 off, 450 on,
                    // 120 off, 600 on, for 1640 ms in total. Amplitudes 180, 255 and 255 apply to
                    // the on segments, and -1 means no repeat.
                    long[] pattern = {0, 350, 120, 450, 120, 600};
                    int[] amp = {0, 180, 0, 255, 0, 255};
                    v.vibrate(VibrationEffect.createWaveform(pattern, amp, -1));
                } else {
                    v.vibrate(new long[]{0, 350, 120, 450, 120, 600}, -1);
                }
                // Alert failures, such as a missing vibrator, are swallowed so the card is still
                // drawn.
                ringtone = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_NOTIFICATION_URI);
                if (ringtone != null) ringtone.play();
            } catch (Exception ignored) {}
        }

        // Care cards get a shorter header and close themselves after a delay.
        final boolean care = kind.equals("care");
        // 卡片容器：白底圆角
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable back = new GradientDrawable();
        back.setCornerRadius(dp(18)); back.setColor(Color.WHITE);
        back.setStroke(dp(1), Color.parseColor("#E6E8EC"));
        // Elevation lets the card cast a shadow over whatever lies beneath the overlay.
        card.setBackground(back); card.setElevation(dp(10));

        // 头部：品牌色小点 + 文字 + 右上角 ×
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        View dot = new View(this); GradientDrawable dg = new GradientDrawable();
        dg.setShape(GradientDrawable.OVAL); dg.setColor(Color.parseColor("#6C5CE7"));
        dot.setBackground(dg); head.addView(dot, new LinearLayout.LayoutParams(dp(8), dp(8)));
        TextView hl = new TextView(this);
        hl.setText(care ? "  小见" : "  小见 · 主动提醒"); hl.setTextColor(Color.parseColor("#6C5CE7"));
        hl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); head.addView(hl);
        head.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1)); // 撑开把 × 推到右侧。
        TextView x = new TextView(this);
        x.setText("✕");
        x.setTextColor(Color.parseColor("#7C819B")); x.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        x.setPadding(dp(8), dp(2), dp(2), dp(2));
        // The close mark and the acknowledge button below both dismiss through DismissListener.
        x.setOnClickListener(new DismissListener(this, card));
        head.addView(x);
        card.addView(head);
        TextView tv = new TextView(this); tv.setText(title); tv.setTextColor(Color.parseColor("#1E2136"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15); tv.setPadding(0, dp(8), 0, 0); tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        card.addView(tv);
        // 正文为空时不渲染
        if (body.length() > 0) {
            TextView bodyView = new TextView(this); bodyView.setText(body); bodyView.setTextColor(Color.parseColor("#7C819B"));
            bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); bodyView.setPadding(0, dp(4), 0, 0);
            card.addView(bodyView);
        }
        // 建议单行显示
        if (advice.length() > 0) {
            TextView adviceTv = new TextView(this);
            adviceTv.setText(advice);
            adviceTv.setTextColor(Color.parseColor("#6C5CE7"));
            adviceTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // Single line with horizontal scrolling keeps long advice from growing the card's
            // height.
            adviceTv.setSingleLine(true);
            adviceTv.setHorizontallyScrolling(true);
            adviceTv.setPadding(0, dp(8), 0, 0);
            card.addView(adviceTv);
            // Always points at the newest card's advice view; stopPlayback clears it whenever any
            // card is removed.
            currentAdviceView = adviceTv;
        }

        // 动作行：可选的「播放建议」+ CTA +「知道了」
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL); actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(0, dp(12), 0, 0);
        // The play button appears only when there is advice text; it passes that text and itself
        // to SpeakAdviceListener.
        if (advice.length() > 0) {
            TextView playBtn = new TextView(this);
            playBtn.setText("🔊 播放建议");
            playBtn.setTextColor(Color.parseColor("#6C5CE7"));
            playBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            playBtn.setGravity(Gravity.CENTER);
            playBtn.setPadding(dp(16), dp(9), dp(16), dp(9));
            GradientDrawable pb = new GradientDrawable();
            pb.setCornerRadius(dp(999)); pb.setStroke(dp(1), Color.parseColor("#6C5CE7"));
            playBtn.setBackground(pb);
            playBtn.setOnClickListener(new SpeakAdviceListener(this, advice, playBtn));
            actions.addView(playBtn);
        }
        String ctaLabel = action.length() == 0 ? "打开小见" : action;
        TextView cta = new TextView(this); cta.setText(ctaLabel); cta.setTextColor(Color.WHITE);
        cta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); cta.setGravity(Gravity.CENTER);
        cta.setPadding(dp(18), dp(9), dp(18), dp(9));
        GradientDrawable cb = new GradientDrawable(); cb.setCornerRadius(dp(999)); cb.setColor(Color.parseColor("#6C5CE7"));
        // The CTA passes the card's destination and package, together with the card itself, to
        // ReminderClickListener.
        cta.setBackground(cb); cta.setOnClickListener(new ReminderClickListener(this, dest, pkg, card, 0));
        // The left margin is added only when the play button sits before the CTA, so a lone CTA
        // stays flush left.
        LinearLayout.LayoutParams ctaLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ctaLp.leftMargin = advice.length()>0 ? dp(10) : 0;
        actions.addView(cta, ctaLp);
        TextView ackBtn = new TextView(this); ackBtn.setText("知道了"); ackBtn.setTextColor(Color.parseColor("#7C819B"));
        ackBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); ackBtn.setGravity(Gravity.CENTER);
        ackBtn.setPadding(dp(18), dp(9), dp(18), dp(9));
        GradientDrawable ub = new GradientDrawable(); ub.setCornerRadius(dp(999)); ub.setStroke(dp(1), Color.parseColor("#E6E8EC"));
        ackBtn.setBackground(ub); ackBtn.setOnClickListener(new DismissListener(this, card));
        LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ulp.leftMargin = dp(10); actions.addView(ackBtn, ulp);
        card.addView(actions);

        // 「去打车」：点击展开已安装的打车 App 列表
        try {
            // The ride row is added only for cards with a destination and at least one ride app
            // found. A scan failure is swallowed and the card is shown without the row.
            if (dest.length() > 0) {
                final ArrayList<RideOption> rides = RideAppScanner.findInstalledRideApps(this);
                if (!rides.isEmpty()) {
                    final LinearLayout rideContainer = new LinearLayout(this);
                    rideContainer.setOrientation(LinearLayout.VERTICAL);
                    // Starts hidden; the trigger's ShowRidesListener receives this container.
                    rideContainer.setVisibility(View.GONE);
                    rideContainer.setPadding(dp(12), dp(6), dp(12), dp(6));
                    GradientDrawable rb = new GradientDrawable();
                    rb.setCornerRadius(dp(12)); rb.setColor(Color.parseColor("#F7F7FB"));
                    rb.setStroke(dp(1), Color.parseColor("#E6E8EC"));
                    rideContainer.setBackground(rb);
                    for (int i = 0; i < rides.size(); i++) {
                        final RideOption ro = rides.get(i);
                        final String roPkg = ro.pkg;
                        TextView item = new TextView(this);
                        item.setText("🚕  " + ro.label);
                        item.setTextColor(Color.parseColor("#1E2136"));
                        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        item.setGravity(Gravity.CENTER_VERTICAL);
                        item.setPadding(dp(10), dp(11), dp(10), dp(11));
                        // Each entry passes the same destination but its own app package, with
                        // mode 1 rather than the CTA's 0.
                        item.setOnClickListener(new ReminderClickListener(this, dest, roPkg, card, 1));
                        rideContainer.addView(item);
                    }
                    TextView trigger = new TextView(this);
                    trigger.setText("🚕 去打车");
                    trigger.setTextColor(Color.parseColor("#6C5CE7"));
                    trigger.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    trigger.setGravity(Gravity.CENTER);
                    trigger.setPadding(dp(18), dp(9), dp(18), dp(9));
                    GradientDrawable tb = new GradientDrawable();
                    tb.setCornerRadius(dp(999)); tb.setStroke(dp(1), Color.parseColor("#6C5CE7"));
                    trigger.setBackground(tb);
                    trigger.setOnClickListener(new ShowRidesListener(rideContainer));
                    LinearLayout row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(0, dp(10), 0, 0);
                    row.addView(trigger);
                    TextView tag = new TextView(this);
                    tag.setText("  目的地会先复制好，进 App 粘一下");
                    tag.setTextColor(Color.parseColor("#7C819B"));
                    tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    row.addView(tag);
                    card.addView(row);
                    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    clp.topMargin = dp(8);
                    card.addView(rideContainer, clp);
                }
            }
        } catch (Exception ignored) {}

        // The window is added once, for the first card; later cards only append to the existing
        // container.
        if (overlayContainer == null) {
            // 宽度 = 屏幕宽减两边留白
            int screenW = getResources().getDisplayMetrics().widthPixels;
            // Example: 1080 px wide at density 2.75 gives dp(40) = 110, so the window is 970 px
            // wide, leaving 55 px on each side.
            int cardW = screenW - dp(40);
            overlayContainer = new LinearLayout(this);
            overlayContainer.setOrientation(LinearLayout.VERTICAL);
            // API 26+ 用 TYPE_APPLICATION_OVERLAY，更低版本用 TYPE_PHONE
            int type = Build.VERSION.SDK_INT >= 26
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // NOT_FOCUSABLE keeps key input with the app underneath, and NOT_TOUCH_MODAL lets
            // touches outside the cards reach it as well.
            int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    cardW, ViewGroup.LayoutParams.WRAP_CONTENT, type, flags, PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // 顶端先放在状态栏下方，布局后再校正
            lp.x = 0;
            lp.y = statusBarHeight();
            if (Build.VERSION.SDK_INT >= 30) {
                // Stops the system from shifting the window for insets, so the y offset alone
                // decides where it sits.
                lp.setFitInsetsTypes(0);
            }
            if (Build.VERSION.SDK_INT >= 28) {
                // Lets the window extend into the display cutout area, so the status-bar offset is
                // measured from the real screen top.
                lp.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            }
            try {
                if (windowManager != null) windowManager.addView(overlayContainer, lp);
                if (overlayContainer != null) {
                    // Posted on the container so it runs after the window's first layout pass.
                    overlayContainer.post(new PostLayoutTask(this));
                }
            } catch (Exception ignored) {}
        }

        // 卡片加进容器，卡片之间留间距
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int childCount = overlayContainer != null ? overlayContainer.getChildCount() : 0;
        // Only the first card sits flush at the top; each later one is spaced 12 dp below the one
        // before it.
        clp.topMargin = childCount > 0 ? dp(12) : 0;
        if (overlayContainer != null) overlayContainer.addView(card, clp);

        // 关怀卡 12 秒后自动收起
        if (care) {
            AutoDismissTask hide = new AutoDismissTask(this, card);
            mainHandler.postDelayed(hide, 12000L);
        }
    }

    /** 取消待执行的任务。 */
    public final void cancelHideTask() {
        // Removes the pending task from the handler before dropping the reference, so it cannot
        // run after being cancelled.
        if (hideTask != null) mainHandler.removeCallbacks(hideTask);
        hideTask = null;
    }

    /** 移除一张卡片；最后一张移除后连悬浮窗一起移除。 */
    public final void removeCard(View card) {
        // Removing any card stops advice playback, even playback started from a different card.
        stopPlayback();
        try { if (overlayContainer != null) overlayContainer.removeView(card); } catch (Exception ignored) {}
        // After the last card the window itself is removed and the container cleared, so the next
        // card rebuilds it.
        if (overlayContainer != null && overlayContainer.getChildCount() == 0) {
            stopPlayback();
            try { if (overlayContainer != null && windowManager != null) windowManager.removeView(overlayContainer); } catch (Exception ignored) {}
            overlayContainer = null;
        }
    }

    public final int dp(int value) {
        // Truncates toward zero: at density 2.75, dp(18) is 49.5, which becomes 49 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /** 按悬浮窗实际落点校正 y，让卡片紧贴状态栏下方；尚未布局时最多重试 5 次。 */
    public final void alignBelowStatusBar(int attempt) {
        View container = overlayContainer;
        if (container == null) return;
        // Views added through WindowManager carry WindowManager.LayoutParams; anything else means
        // the container is not attached as a window.
        ViewGroup.LayoutParams raw = container.getLayoutParams();
        WindowManager.LayoutParams lp = raw instanceof WindowManager.LayoutParams
                ? (WindowManager.LayoutParams) raw : null;
        if (lp == null) return;
        // Height 0 means no layout yet. A retry is posted 50 ms later, passing attempt along, for
        // as long as attempt is below 5.
        if (container.getHeight() == 0) {
            if (attempt < 5) {
                mainHandler.postDelayed(new PositionRetryTask(this, attempt), 50L);
            }
            return;
        }
        int[] location = new int[2];
        container.getLocationOnScreen(location);
        // Corrects only when the window has a positive screen position.
        if (location[1] > 0) {
            int statusBar = statusBarHeight();
            int actualY = location[1];
            int oldY = lp.y;
            // 系统额外让出的偏移
            int systemOffset = actualY - oldY;
            int newY = statusBar - systemOffset;
            // Clamped because a negative y would push the window above the screen top.
            if (newY < 0) newY = 0;
            Log.i(TAG, "关怀卡贴顶：实际落点 " + actualY + "px，系统让出 " + systemOffset
                    + "px，y " + oldY + " → " + newY + "（状态栏 " + statusBar + " px）");
            // The window is updated only when y really changes, avoiding an extra layout pass.
            if (newY != lp.y) {
                lp.y = newY;
                try {
                    if (windowManager != null) windowManager.updateViewLayout(container, lp);
                } catch (Exception ignored) {}
            }
        }
    }

    /** 把建议合成为缓存目录下的 wav 文件，合成期间按钮显示进度。 */
    public final void synthesizeAdvice(TextView button, String text) {
        try {
            button.setText("⏳ 合成中…");
            // The timestamp in the file name gives each synthesis its own file in the cache
            // directory.
            File out = new File(getCacheDir(), "foresee_advice_" + System.currentTimeMillis() + ".wav");
            Bundle params = new Bundle();
            params.putFloat("volume", 1.0F);
            if (tts != null) {
                // The listener is set before synthesis starts so it receives every callback for
                // this file.
                tts.setOnUtteranceProgressListener(new SynthesisListener(button, this, out));
            }
            Integer result = tts != null ? tts.synthesizeToFile(text, params, out, "foresee_advice") : null;
            // An immediate ERROR resets the button here; on success the label is left for the
            // listener to change.
            if (result != null && result.intValue() == TextToSpeech.ERROR) {
                button.setText("🔊 播放建议");
            }
        } catch (Exception e) {
            button.setText("🔊 播放建议");
        }
    }

    /** 状态栏高度，取不到时按 24dp。 */
    public final int statusBarHeight() {
        try {
            // An identifier of 0 means the system dimension was not found, and a non-positive size
            // is also rejected.
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                int height = getResources().getDimensionPixelSize(id);
                if (height > 0) return height;
            }
        } catch (Exception ignored) {}
        // Example: at density 3 the 24 dp fallback is 72 px.
        return dp(24);
    }

    /** 停止建议的播放与合成。 */
    public final void stopPlayback() {
        // Cancels the pending task first, then releases the player and cancels any synthesis still
        // running; each step's failure is swallowed so the later ones still run.
        cancelHideTask();
        currentAdviceView = null;
        try { if (mediaPlayer != null) mediaPlayer.stop(); } catch (Exception ignored) {}
        try { if (mediaPlayer != null) mediaPlayer.release(); } catch (Exception ignored) {}
        mediaPlayer = null;
        try { if (tts != null) tts.stop(); } catch (Exception ignored) {}
    }

    /**
     * Stops only the most recently started ringtone and clears the reference so a second call does
     * nothing.
     */
    public final void stopRingtone() {
        try { if (ringtone != null) ringtone.stop(); } catch (Exception ignored) {}
        ringtone = null;
    }
}
