/*
 * Connects a Flutter UI to Android system features: a lambda passed to MethodChannel(messenger,
 * "foresee/system").setMethodCallHandler matches each call.method string, calls a private helper,
 * and passes that helper's value to result.success. Reminder lists are stored as one JSON array string under key reminders in the
 * foresee_reminders preferences. setReminders, setCareReminders and pushSelfCheckReminder write
 * that array, reminderStatus reads it, and each writer then starts OverlayReminderService or
 * schedules ReminderAlarms. Most helpers open a system or third-party screen with
 * FLAG_ACTIVITY_NEW_TASK and turn any exception into false or a fallback value instead of
 * throwing. The notification permission request and icon rendering answer later, and onCreate sets
 * up an integrity check and a crash-log handler, ending the process after a dialog when the check
 * fails.
 */
package com.example.foresee_app

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.Settings
import android.util.Base64
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.HashSet
import java.util.Locale

import kotlin.math.max
import kotlin.system.exitProcess

import org.json.JSONArray
import org.json.JSONObject

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import unnamed.BuglyChannelHandler
import unnamed.IntegrityGuard
import unnamed.ReminderAlarms

class MainActivity : FlutterActivity() {
    /**
     * Name passed to MethodChannel with the messenger for the dispatching lambda below.
     */
    private val channelName = "foresee/system"
    /**
     * Holds at most one pending result from requestNotification. Every path that answers it sets
     * it back to null, and a newer request replaces an older one that is still waiting.
     */
    private var notificationResult: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        val messenger = flutterEngine.dartExecutor.binaryMessenger

        MethodChannel(messenger, "foresee/bugly")
            .setMethodCallHandler(BuglyChannelHandler(4))
        // Each branch reads its arguments with call.argument, substitutes a default for a missing
        // one, and passes the helper's return value to result.success. Only requestNotification
        // and getAppIcon answer later instead of inside the branch.
        MethodChannel(messenger, channelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "hideFloatingBubble" -> result.success(stopReminderService())
                    "requestExactAlarmPermission" -> {
                        // opened stays false below API 31, where this settings action is not sent
                        // at all, and when startActivity throws. true only means the screen was
                        // launched, not that exact alarms are now allowed.
                        var opened = false
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                startActivity(
                                    Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM")
                                        .setData(Uri.parse("package:$packageName"))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                                opened = true
                            }
                        } catch (_: Exception) {
                            // 跳转失败时返回 false。
                        }
                        result.success(opened)
                    }
                    "setReminders" -> {
                        // A missing reminders argument becomes an empty array, which removes every
                        // stored reminder whose kind is empty or missing.
                        setReminders(call.argument<String>("reminders") ?: "[]")
                        result.success(true)
                    }
                    "requestOverlayPermission" -> result.success(requestOverlayPermission())
                    "shareText" -> {
                        val text = call.argument<String>("text") ?: ""
                        val subject = call.argument<String>("subject") ?: "预见"
                        result.success(shareText(text, subject))
                    }
                    "showFloatingBubble" -> result.success(startReminderService())
                    "selfCheckReminder" -> {
                        // Defaults to 12 seconds; pushSelfCheckReminder then clamps it into 3 to
                        // 600.
                        val delaySeconds = call.argument<Int>("delaySeconds") ?: 12
                        result.success(pushSelfCheckReminder(delaySeconds))
                    }
                    "clearNativeCrash" -> result.success(deleteNativeCrash())
                    "setCareReminders" -> {
                        // Same empty-array default as setReminders, but only reminders whose kind
                        // is care are replaced.
                        setCareReminders(call.argument<String>("reminders") ?: "[]")
                        result.success(true)
                    }
                    "openAppUri" -> {
                        val pkg = call.argument<String>("package") ?: ""
                        val uri = call.argument<String>("uri") ?: ""
                        result.success(openAppUri(pkg, uri))
                    }
                    "getReminderStatus" -> result.success(reminderStatus())
                    "requestNotification" -> {
                        // The result is stored first because the runtime permission prompt answers
                        // it later in onRequestPermissionsResult, not here.
                        notificationResult = result
                        requestNotification()
                    }
                    "getDeviceAbi" -> result.success(deviceAbi())
                    "getAppIcon" -> getAppIconBase64(call.argument<String>("package") ?: "", result)
                    "setSystemAlarm" -> {
                        // Missing hour or minute default to 0, so a call with neither prefills
                        // 00:00. Values are not range-checked before they reach the alarm intent.
                        val hour = call.argument<Int>("hour") ?: 0
                        val minute = call.argument<Int>("minute") ?: 0
                        val message = call.argument<String>("message") ?: "小见提醒"
                        result.success(setSystemAlarm(hour, minute, message))
                    }
                    "requestIgnoreBatteryOptimizations" -> result.success(requestIgnoreBatteryOptimizations())
                    "pushOverlayCard" -> {
                        val title = call.argument<String>("title") ?: "小见"
                        val content = call.argument<String>("content") ?: ""
                        val action = call.argument<String>("action") ?: ""
                        val kind = call.argument<String>("kind") ?: ""
                        val pkg = call.argument<String>("pkg") ?: ""
                        val dest = call.argument<String>("dest") ?: ""
                        val advice = call.argument<String>("advice") ?: ""
                        result.success(pushOverlayCard(title, content, action, kind, pkg, dest, advice))
                    }
                    "openAutoStartSettings" -> result.success(openAutoStartSettings())
                    "openAppByPackage" -> result.success(openAppByPackage(call.argument<String>("package") ?: ""))
                    "readNativeCrash" -> result.success(readNativeCrash())
                    "deviceSummary" -> result.success(
                        "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE} " +
                            "(API ${Build.VERSION.SDK_INT})",
                    )
                    "addCalendarEvent" -> {
                        val title = call.argument<String>("title") ?: "预见安排"
                        val description = call.argument<String>("description") ?: ""
                        // Missing times default to now and one hour later: for beginMs 1000000 and
                        // no endMs, endMs becomes 4600000.
                        val beginMs = call.argument<Long>("beginMs") ?: System.currentTimeMillis()
                        val endMs = call.argument<Long>("endMs") ?: (beginMs + 3600000L)
                        result.success(addCalendarEvent(title, description, beginMs, endMs))
                    }
                    "getInstalledApps" -> result.success(getInstalledAppsJson())
                    "hasOverlayPermission" -> result.success(hasOverlayPermission())
                    else -> result.notImplemented()
                }
            }
    }

    /** 申请通知权限，并把结果回传给 Flutter。 */
    private fun requestNotification() {
        // Order of checks: an enabled notification setting answers true at once. On API 33 and
        // above, a granted POST_NOTIFICATIONS permission also answers true; otherwise the runtime
        // prompt is shown and the answer waits. Below API 33 there is no runtime permission, so
        // the settings page opens and false is answered immediately.
        try {
            if (notificationsEnabled()) {
                notificationResult?.success(true)
                notificationResult = null
                return
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    notificationResult?.success(true)
                    notificationResult = null
                    return
                }
                // No reply here: onRequestPermissionsResult answers notificationResult when the
                // prompt with REQ_NOTIFICATION finishes.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQ_NOTIFICATION,
                )
            } else {
                openNotificationSettings()
                notificationResult?.success(false)
                notificationResult = null
            }
        } catch (_: Exception) {
            // Any failure still answers false, so the pending result is never left waiting. The
            // settings launch has its own try because openNotificationSettings can throw from its
            // fallback.
            try {
                openNotificationSettings()
            } catch (_: Exception) {
                // 忽略跳转失败。
            }
            notificationResult?.success(false)
            notificationResult = null
        }
    }

    /** 检查系统通知是否开启；查询失败时按开启处理。 */
    private fun notificationsEnabled(): Boolean {
        // Because a failed query yields true, requestNotification then answers true without
        // prompting.
        return try {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.areNotificationsEnabled()
        } catch (_: Exception) {
            true
        }
    }

    /** 调用系统分享面板分享文本。 */
    private fun shareText(text: String, subject: String): Boolean {
        // Empty text is refused before any intent is built; subject also serves as the chooser
        // title.
        if (text.isEmpty()) return false
        return try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, text)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val chooser = Intent.createChooser(intent, subject).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(chooser)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 按包名直接打开第三方应用主页。 */
    private fun openAppByPackage(packageName: String): Boolean {
        if (packageName.isEmpty()) return false
        return try {
            // getLaunchIntentForPackage yields null for a package that is not installed or has no
            // launcher activity. The elvis then returns false from the whole function.
            val intent = packageManager.getLaunchIntentForPackage(packageName)
                ?: return false
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 用 deeplink 直接跳到指定第三方应用内的目的页。
     * 应用不响应该 URI 时启动失败，返回 false。
     */
    private fun openAppUri(packageName: String, uri: String): Boolean {
        if (packageName.isEmpty() || uri.isEmpty()) return false
        return try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(uri)
                // setPackage limits resolution to that one package. If nothing in it handles the
                // URI, startActivity throws and false is returned.
                setPackage(packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 唤起系统日历新建事件，预填标题、说明和起止时间。 */
    private fun addCalendarEvent(title: String, description: String, beginMs: Long, endMs: Long): Boolean {
        // The calendar app only prefills these values. true means the insert screen was started,
        // not that an event was saved.
        return try {
            val intent = Intent(Intent.ACTION_INSERT).apply {
                data = CalendarContract.Events.CONTENT_URI
                putExtra(CalendarContract.Events.TITLE, title)
                putExtra(CalendarContract.Events.DESCRIPTION, description)
                putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginMs)
                putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMs)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 拉设备已安装的可启动 App 列表，每条带 label/package/category（推断）。 */
    private fun getInstalledAppsJson(): String {
        return try {
            val pm = packageManager
            // Only launcher activities are queried, so apps without one are not listed. Any
            // failure in the query or while building the JSON returns an empty array string.
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val list = pm.queryIntentActivities(intent, 0)
            val arr = JSONArray()
            val seen = HashSet<String>()
            for (info in list) {
                val pkg = info.activityInfo.packageName
                // Skips this app's own package.
                if (pkg == packageName) continue
                // HashSet.add returns false for a package already seen. A package with several
                // launcher activities therefore appears once, labelled by the first activity
                // returned.
                if (!seen.add(pkg)) continue
                // The label falls back to the package name when loading fails or yields null.
                val label = try {
                    info.loadLabel(pm)?.toString() ?: pkg
                } catch (_: Exception) {
                    pkg
                }
                arr.put(
                    JSONObject()
                        .put("label", label)
                        .put("package", pkg)
                        .put("category", guessCategory(pkg, label)),
                )
            }
            arr.toString()
        } catch (_: Exception) {
            "[]"
        }
    }

    /** 按常见包名/应用名关键词粗推类别（其余给 other）。 */
    private fun guessCategory(pkg: String, label: String): String {
        val p = pkg.lowercase(Locale.ROOT)
        val l = label.lowercase(Locale.ROOT)
        // Both strings are lowercased with Locale.ROOT and matched by substring against either
        // one. The when takes the first category whose keyword list matches, so order settles
        // overlaps: com.example.musicvideo contains both music and video and gets video, because
        // video is checked first.
        fun any(keys: Array<String>) = keys.any { p.contains(it) || l.contains(it) }
        return when {
            any(arrayOf("tmgp", "game", "mihoyo", "hypergryph", "netease.games",
                "garena", "supercell", "king", "mini.game", "kwai.game",
                "lilith", "yingxiong")) -> "game"
            any(arrayOf("qiyi", "qqlive", "youku", "bilibili", "mgtv", "douyin",
                "kuaishou", "sohu", "le.com", "pptv", "video", "tv.danmaku", "xigua")) -> "video"
            any(arrayOf("kugou", "kuwo", "music", "qqmusic", "netease.cloudmusic",
                "spotify")) -> "music"
            any(arrayOf("waimai", "ele.me", "meituan", "dianping", "kfc",
                "mcdonalds", "starbucks")) -> "food"
            any(arrayOf("taobao", "tmall", "jingdong", "jd.com", "jd.jrapp",
                "pinduoduo", "suning", "vipshop", "vip", "xiaohongshu", "xingin",
                "meituan", "eleme", "dangdang", "mogujie", "kaola", "shein",
                "temu", "1688")) -> "shopping"
            any(arrayOf("weixin", "tencent.mm", "weibo", "qq", "dingtalk",
                "telegram", "whatsapp")) -> "social"
            else -> "other"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The integrity result is taken before super.onCreate. The dialog is shown only after
        // super.onCreate has run and the crash handler is in place.
        val unofficialInstall = IntegrityGuard.isTampered(this)
        super.onCreate(savedInstanceState)
        installCrashHandler()

        if (unofficialInstall) {
            Log.w(TAG, "完整性问题：拒绝启动（签名不一致或进程被注入）")
            showUnofficialDialogAndExit()
        }
    }

    override fun onResume() {
        super.onResume()
        // 界面回到前台。
        OverlayReminderService.appInForeground = true
    }

    /**
     * Cleared before super.onPause, while onResume sets the flag only after super.onResume.
     */
    override fun onPause() {
        // 界面离开前台。
        OverlayReminderService.appInForeground = false
        super.onPause()
    }

    override fun onDestroy() {
        // 页面销毁时同样视为离开前台。
        OverlayReminderService.appInForeground = false
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQ_NOTIFICATION) {
            // firstOrNull covers an empty grantResults array, which counts as not granted. A
            // refusal also opens the notification settings page before false is answered.
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                openNotificationSettings()
            }
            notificationResult?.success(granted)
            notificationResult = null
            return
        }

        // Any other request code is left to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /** 展示非官方安装提示，并在关闭弹窗后退出应用。 */
    private fun showUnofficialDialogAndExit() {
        // Back press and outside touch cannot cancel the dialog. Both the button and the dismiss
        // listener call exitApp, and whichever runs first ends the process.
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("安全提示")
            .setMessage("非官方正版应用，请前往官网下载")
            .setCancelable(false)
            .setPositiveButton("退出") { _, _ -> exitApp() }
            .create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnDismissListener { exitApp() }
        dialog.show()
    }

    /** 读取本机支持的 ABI，返回列表中第一个常见 ABI；都不是时返回第一个。 */
    private fun deviceAbi(): String {
        return try {
            val abis = Build.SUPPORTED_ABIS
            // Returns the first ABI in SUPPORTED_ABIS that is one of the four listed, else the
            // first entry, else an empty string. For [arm64-v8a, armeabi-v7a] it returns
            // arm64-v8a; for an array holding only another ABI, it returns that ABI.
            abis.firstOrNull {
                it == "arm64-v8a" || it == "armeabi-v7a" || it == "x86_64" || it == "x86"
            }
                ?: abis.firstOrNull()
                ?: ""
        } catch (_: Throwable) {
            ""
        }
    }

    /** 尽可能退出所有 Activity 并结束进程。 */
    private fun exitApp() {
        // Each finish step has its own try, so a failure in one still reaches exitProcess, which
        // ends the process with status 0.
        try {
            finishAffinity()
        } catch (_: Exception) {
            // ignore
        }
        try {
            finishAndRemoveTask()
        } catch (_: Exception) {
            // ignore
        }
        exitProcess(0)
    }

    /** 启动前台悬浮提醒服务；没有悬浮窗权限时不拉起服务。 */
    private fun startReminderService(): Boolean {
        // The permission check comes first, so without overlay permission neither the service nor
        // the enabled flag is touched.
        if (!hasOverlayPermission()) return false
        return try {
            val intent = Intent(this, OverlayReminderService::class.java).apply {
                action = "com.example.foresee_app.ENABLE_REMINDER"
            }
            ContextCompat.startForegroundService(this, intent)
            // The flag is written only after startForegroundService returned without throwing, so a
            // failed start leaves the stored flag unchanged.
            setReminderEnabledFlag(true)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 让悬浮提醒服务弹出一张卡片；没有悬浮窗权限时返回 false。 */
    private fun pushOverlayCard(
        title: String,
        content: String,
        action: String,
        kind: String,
        pkg: String,
        dest: String,
        advice: String,
    ): Boolean {
        // Unlike startReminderService, this does not write the enabled flag. The extras keys match
        // the parameter names one for one.
        if (!hasOverlayPermission()) return false
        return try {
            val intent = Intent(this, OverlayReminderService::class.java)
            intent.action = "com.example.foresee_app.PUSH_CARD"
            intent.putExtra("title", title)
            intent.putExtra("content", content)
            intent.putExtra("action", action)
            intent.putExtra("kind", kind)
            intent.putExtra("pkg", pkg)
            intent.putExtra("dest", dest)
            intent.putExtra("advice", advice)
            ContextCompat.startForegroundService(this, intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 停止悬浮提醒服务并取消已排的提醒。 */
    private fun stopReminderService(): Boolean {
        return try {
            // The steps run in order inside one try: stop the service, clear the flag, cancel
            // ReminderAlarms. If a later step throws, the earlier ones stay done and false is
            // returned.
            stopService(Intent(this, OverlayReminderService::class.java))
            setReminderEnabledFlag(false)
            ReminderAlarms.cancelReminderAlarm(this)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 检查是否允许绘制系统悬浮窗。 */
    private fun hasOverlayPermission(): Boolean =
        android.provider.Settings.canDrawOverlays(this)

    /** 申请悬浮窗权限，已有权限时直接返回成功。 */
    private fun requestOverlayPermission(): Boolean {
        return try {
            // true means the permission is already held or the settings screen was opened. The
            // user may still decline there, so callers must check hasOverlayPermission again.
            if (hasOverlayPermission()) return true
            val intent = Intent(
                android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName"),
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 请求忽略电池优化；小米/红米优先打开自家后台管控页。 */
    private fun requestIgnoreBatteryOptimizations(): String {
        // Tries each step in order and returns the code of the first that works: already when
        // exempt, the vendor branch code after a vendor page, then requested, list or app_info.
        // failed is returned when none opens or an exception occurs.
        return try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            if (pm.isIgnoringBatteryOptimizations(packageName)) return "already"

            val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)
            // The manufacturer must equal one of the two names exactly after lowercasing.
            // autoStartIntents instead matches substrings of manufacturer and brand.
            if (setOf("xiaomi", "redmi").contains(manufacturer) && openMiuiBatterySettings()) {
                return "miui"
            }

            // The direct request dialog for this package comes first. If it cannot be started, the
            // general exemption list is tried, then this app's details page.
            val direct = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (tryStartActivity(direct)) return "requested"

            val list = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (tryStartActivity(list)) return "list"

            val details = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (tryStartActivity(details)) "app_info" else "failed"
        } catch (e: Exception) {
            Log.e(TAG, "请求电池优化白名单失败", e)
            "failed"
        }
    }

    /** 打开小米的后台省电配置页。 */
    private fun openMiuiBatterySettings(): Boolean {
        // The app label is sent as an extra with the package name; if it cannot be read, a fixed
        // name is used.
        val label = try {
            packageManager.getApplicationLabel(applicationInfo).toString()
        } catch (_: Exception) {
            "预见"
        }

        // The explicit component throws when that package or activity is missing on the device.
        // That becomes false, so the caller moves on to the standard intents.
        return try {
            val intent = Intent().apply {
                component = ComponentName(
                    "com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
                )
                putExtra("package_name", packageName)
                putExtra("package_label", label)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 唤起系统闹钟应用并预填时间与备注，不申请危险权限。
     */
    private fun setSystemAlarm(hour: Int, minute: Int, message: String): Boolean {
        return try {
            // Values are forwarded as given. Whether an alarm is created depends on the clock app
            // that handles ACTION_SET_ALARM.
            val intent = Intent(AlarmClock.ACTION_SET_ALARM).apply {
                putExtra(AlarmClock.EXTRA_HOUR, hour)
                putExtra(AlarmClock.EXTRA_MINUTES, minute)
                putExtra(AlarmClock.EXTRA_MESSAGE, message)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 检查 APK 签名是否为官方签名。 */
    private fun hasOfficialSignature(): Boolean {
        return IntegrityGuard.hasOfficialSignature(this)
    }

    /**
     * 拦截未捕获异常写入 files/foresee-native-crash.txt，
     * 再交给原有的异常处理器；没有原处理器时直接结束进程。
     */
    private fun installCrashHandler() {
        // The previous handler is captured before it is replaced, so the new handler can pass
        // crashes on to it. A recreated activity keeps the handler already in place, and the
        // handler holds the application's files dir, not the activity.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        if (previous != null && previous === crashHandler) return
        val dir = applicationContext.filesDir
        crashHandler = Thread.UncaughtExceptionHandler { thread, e ->
            try {
                // Thread name plus stack trace, cut to the first 6000 characters. writeText
                // overwrites the file, so only the latest crash is kept.
                val text = ("thread=${thread.name}\n" + Log.getStackTraceString(e)).take(6000)
                File(dir, NATIVE_CRASH_FILE).writeText(text, Charsets.UTF_8)
            } catch (ex: Exception) {
                Log.e(TAG, "写入原生崩溃日志失败", ex)
            }
            // Passing the crash to the previous handler keeps the default crash behaviour. With no
            // previous handler, the process exits with status 1 itself.
            if (previous != null) {
                previous.uncaughtException(thread, e)
            } else {
                exitProcess(1)
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
    }

    /** 读取上次保存的原生异常日志。 */
    private fun readNativeCrash(): String? {
        return try {
            val file = File(filesDir, NATIVE_CRASH_FILE)
            // null when no crash was recorded or reading fails. A successful read leaves the file
            // in place; deleteNativeCrash removes it.
            if (file.exists()) file.readText() else null
        } catch (e: Exception) {
            Log.e(TAG, "读取原生崩溃日志失败", e)
            null
        }
    }

    /** 删除原生异常日志。 */
    private fun deleteNativeCrash(): Boolean {
        return try {
            // File.delete returns false when the file does not exist, so clearing twice yields
            // false the second time.
            File(filesDir, NATIVE_CRASH_FILE).delete()
        } catch (e: Exception) {
            Log.e(TAG, "删除原生崩溃日志失败", e)
            false
        }
    }

    /** 保存普通提醒列表（kind 为空的提醒）。 */
    private fun setReminders(json: String) {
        try {
            // The empty kind also selects reminders with no kind field, because optString yields
            // an empty string for a missing key.
            replaceRemindersOfKind(json, except = "")
        } catch (_: Exception) {
            // 写入失败不阻塞主流程。
        }
        // Storage and scheduling have separate tries, so a storage failure still lets the service
        // start and alarms be scheduled. Both follow-ups need the enabled flag, and the service
        // also needs overlay permission.
        try {
            if (reminderEnabled() && hasOverlayPermission()) {
                startReminderService()
            }
            if (reminderEnabled()) ReminderAlarms.scheduleNextReminder(this)
        } catch (_: Exception) {
            // 拉起服务或排提醒失败时静默忽略。
        }
    }

    /** 保存 kind 为 care 的定时提醒，替换旧的同类提醒。 */
    private fun setCareReminders(json: String) {
        try {
            // One try covers every step, so a storage failure skips the service and scheduling.
            // Unlike setReminders, scheduling here does not depend on the enabled flag.
            replaceRemindersOfKind(json, except = "care")
            if (reminderEnabled() && hasOverlayPermission()) startReminderService()
            ReminderAlarms.scheduleNextReminder(this)
        } catch (_: Exception) {
            // 失败时静默忽略。
        }
    }

    /** 记录悬浮守护开关。 */
    private fun setReminderEnabledFlag(enabled: Boolean) {
        try {
            // Written with apply, which saves asynchronously. Once this key exists,
            // reminderEnabled uses it instead of the Flutter-side setting.
            getSharedPreferences("foresee_reminders", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("overlay_reminder_enabled", enabled)
                .apply()
        } catch (_: Exception) {
            // flag 写入失败不影响当前会话。
        }
    }

    /** 用新列表替换本地存储中指定 kind 的提醒，其他 kind 的提醒保留。 */
    private fun replaceRemindersOfKind(newListJson: String, except: String) {
        val prefs = getSharedPreferences("foresee_reminders", Context.MODE_PRIVATE)
        // except names the kind being replaced: stored items whose kind equals it are dropped, and
        // every object from newListJson is appended unchanged. Example: stored [A kind care, B no
        // kind] with except empty and incoming [C] gives [A, C].
        val kept = JSONArray()
        // On a parse error, whatever was collected so far is still written. A bad stored value
        // writes an empty array; a bad newListJson writes only the kept items.
        try {
            val old = JSONArray(prefs.getString("reminders", "[]") ?: "[]")
            for (i in 0 until old.length()) {
                val item = old.optJSONObject(i) ?: continue
                if (item.optString("kind") != except) kept.put(item)
            }
            val incoming = JSONArray(newListJson)
            for (i in 0 until incoming.length()) {
                // Non-object entries in the incoming array are skipped.
                incoming.optJSONObject(i)?.let { kept.put(it) }
            }
        } catch (_: Exception) {
            // 解析失败时写入已收集到的部分。
        }
        prefs.edit().putString("reminders", kept.toString()).apply()
    }

    /**
     * 写入一条延时自检提醒（3～600 秒后触发），
     * 用来验证悬浮提醒服务和系统通知哪条链路可用。
     */
    private fun pushSelfCheckReminder(delaySeconds: Int): Boolean {
        // Clamped into 3 to 600 seconds: 1 becomes 3, 12 stays 12, and 1000 becomes 600.
        val delaySec = delaySeconds.coerceAtLeast(3).coerceAtMost(600)
        return try {
            val prefs = getSharedPreferences("foresee_reminders", Context.MODE_PRIVATE)
            val list = JSONArray(prefs.getString("reminders", "[]") ?: "[]")
            // fireAt is in wall-clock milliseconds: a 12-second delay gives now plus 12000.
            val fireAt = System.currentTimeMillis() + delaySec * 1000L
            val overlay = hasOverlayPermission()
            // The new item is appended to the stored list directly, without
            // replaceRemindersOfKind. It carries no kind, so reminderStatus counts it as pending,
            // and the next setReminders call replaces it along with other empty-kind reminders.
            list.put(
                JSONObject()
                    .put("id", "selfcheck-${System.currentTimeMillis()}")
                    .put("fireAt", fireAt)
                    .put("title", "试一发提醒")
                    .put(
                        "body",
                        if (overlay) "看到这张卡片，说明提醒链路是通的"
                        else "没有悬浮窗权限，这条只能走系统通知",
                    )
                    .put("dest", "")
                    .put("pkg", "")
                    .put("advice", ""),
            )
            prefs.edit().putString("reminders", list.toString()).apply()
            // Starting the service needs the enabled flag and overlay permission;
            // ReminderAlarms.scheduleNextReminder runs either way.
            if (reminderEnabled() && overlay) startReminderService()
            ReminderAlarms.scheduleNextReminder(this)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 读取悬浮守护开关，默认 false；未单独记录时沿用 Flutter 侧的设置。 */
    private fun reminderEnabled(): Boolean {
        return try {
            val prefs = getSharedPreferences("foresee_reminders", Context.MODE_PRIVATE)
            // contains is checked instead of relying on the default, so an explicit false here
            // overrides a true on the Flutter side.
            if (prefs.contains("overlay_reminder_enabled")) {
                prefs.getBoolean("overlay_reminder_enabled", false)
            } else {
                // Reads the flutter.-prefixed key in FlutterSharedPreferences, the file that
                // Flutter's shared_preferences plugin writes on Android.
                getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                    .getBoolean("flutter.floating_bubble_enabled", false)
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 返回守护诊断状态：开关、悬浮窗权限、服务是否运行、
     * 待触发的非 care 提醒数量和下一条触发时间。
     */
    private fun reminderStatus(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        // Whichever branch built the map, apply then merges ReminderAlarms.collectReliabilityStatus
        // into it, and its keys replace entries with the same name.
        return try {
            result["enabled"] = reminderEnabled()
            result["overlay"] = hasOverlayPermission()
            result["serviceRunning"] = OverlayReminderService.running
            val prefs = getSharedPreferences("foresee_reminders", Context.MODE_PRIVATE)
            val list = JSONArray(prefs.getString("reminders", "[]") ?: "[]")
            // pending counts every object whose kind is not care, whether or not its fireAt has
            // passed. nextAt is the smallest fireAt of at least 1 among them: fireAt values 0,
            // 5000 and 3000 give pending 3 and nextAt 3000.
            var pending = 0
            var nextAt = Long.MAX_VALUE
            for (i in 0 until list.length()) {
                val item = list.optJSONObject(i) ?: continue
                if (item.optString("kind") == "care") continue
                pending++
                val at = item.optLong("fireAt", 0)
                // at in 1L until nextAt means 1 <= at < nextAt, so a missing or zero fireAt never
                // becomes the next time.
                if (at in 1L until nextAt) nextAt = at
            }
            result["pending"] = pending
            result["nextAt"] = if (nextAt == Long.MAX_VALUE) 0L else nextAt
            result
        } catch (_: Exception) {
            // On failure every key is reset to a neutral value, overwriting any set inside the
            // try.
            result["enabled"] = false
            result["overlay"] = false
            result["serviceRunning"] = false
            result["pending"] = 0
            result["nextAt"] = 0L
            result
        }.apply { putAll(ReminderAlarms.collectReliabilityStatus(this@MainActivity)) }
    }

    /** 在后台线程把应用图标绘制成 96×96 PNG 并以 Base64 回传。 */
    private fun getAppIconBase64(packageName: String, result: MethodChannel.Result) {
        // An empty package is answered with null at once, on the calling thread.
        if (packageName.isEmpty()) {
            result.success(null)
            return
        }

        // The package lookup and drawing run on a new thread. result.success is then called through
        // runOnUiThread, not from the worker.
        Thread {
            var base64: String? = null
            try {
                val info = packageManager.getApplicationInfo(packageName, 0)
                val drawable = packageManager.getApplicationIcon(info)
                val size = 96
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Scales the larger side to 96 pixels and centers the other. A 192x192 icon scales
                // by 0.5 to fill 96x96 at 0,0; a 144x72 icon scales by 2/3 to 96x48 with top 24.
                // The inner max with 1 keeps the divisor positive when both sizes are -1 or 0, and
                // coerceAtLeast(1) keeps the bounds non-empty.
                val scale = size.toFloat() / max(
                    drawable.intrinsicWidth,
                    max(drawable.intrinsicHeight, 1),
                )
                val width = (drawable.intrinsicWidth * scale).toInt().coerceAtLeast(1)
                val height = (drawable.intrinsicHeight * scale).toInt().coerceAtLeast(1)
                val left = (size - width) / 2
                val top = (size - height) / 2
                drawable.setBounds(left, top, left + width, top + height)
                drawable.draw(canvas)

                val out = ByteArrayOutputStream()
                // The quality value is ignored for lossless PNG. NO_WRAP keeps the Base64 text on
                // a single line.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                bitmap.recycle()
            } catch (_: Exception) {
                // Any failure while looking up or drawing yields null for the reply.
                base64 = null
            }

            runOnUiThread {
                try {
                    result.success(base64)
                } catch (_: Exception) {
                    // 回调失败时忽略。
                }
            }
        }.start()
    }

    companion object {
        private const val TAG = "ForeseeSpeech"
        /**
         * Crash log file name inside filesDir, shared by the handler, the reader and the deleter.
         */
        private const val NATIVE_CRASH_FILE = "foresee-native-crash.txt"
        /**
         * Request code for the POST_NOTIFICATIONS prompt; onRequestPermissionsResult handles only
         * this code itself.
         */
        private const val REQ_NOTIFICATION = 1003
        /** The process-wide crash handler this class installed, kept across activity instances. */
        private var crashHandler: Thread.UncaughtExceptionHandler? = null
    }

    /**
     * 按厂商列出自启动管理页的候选 Intent。
     */
    private fun autoStartIntents(): List<Intent> {
        // MANUFACTURER and BRAND are joined, lowercased and matched by substring. Only the first
        // matching branch adds candidates, and a device that matches none gets an empty list: Foo
        // and Bar give foo bar and no intents.
        val maker = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase(Locale.ROOT)
        val list = mutableListOf<Intent>()

        // Each candidate is an explicit component with NEW_TASK. withPkg also puts this app's
        // package under the package extra.
        fun add(pkg: String, cls: String, withPkg: Boolean = false) {
            list.add(
                Intent().apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    component = ComponentName(pkg, cls)
                    if (withPkg) putExtra("package", packageName)
                },
            )
        }

        when {
            // Candidates are added in the order openAutoStartSettings tries them.
            maker.contains("xiaomi") || maker.contains("redmi") || maker.contains("poco") -> {
                add(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity",
                )
                add("com.miui.securitycenter", "com.miui.appmanager.ApplicationsDetailsActivity")
            }

            maker.contains("huawei") || maker.contains("honor") -> {
                add(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                )
                add(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
                )
                add(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity",
                )
            }

            maker.contains("oppo") || maker.contains("realme") ||
                maker.contains("oneplus") || maker.contains("one plus") ||
                maker.contains("oplus") || maker.contains("heytap") -> {
                add(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity",
                )
                add(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                )
                add(
                    "com.oplus.safecenter",
                    "com.oplus.safecenter.startupapp.StartupAppListActivity",
                )
                add("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")
                add(
                    "com.oneplus.security",
                    "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
                )
            }

            maker.contains("vivo") || maker.contains("iqoo") -> {
                add(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                )
                add("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")
                add(
                    "com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
                )
            }

            maker.contains("meizu") -> {
                add(
                    "com.meizu.safe",
                    "com.meizu.safe.permission.SHOW_APPSEC",
                    withPkg = true,
                )
                add("com.meizu.safe", "com.meizu.safe.permission.PermissionMainActivity")
            }

            maker.contains("samsung") -> {
                add(
                    "com.samsung.android.lool",
                    "com.samsung.android.sm.ui.battery.BatteryActivity",
                )
                add(
                    "com.samsung.android.sm_cn",
                    "com.samsung.android.sm.ui.battery.BatteryActivity",
                )
            }

            maker.contains("nubia") || maker.contains("zte") -> {
                add(
                    "cn.nubia.security2",
                    "cn.nubia.security2.activity.AutoStartActivity",
                )
                add(
                    "com.zte.heartyservice",
                    "com.zte.heartyservice.SelfStart.SelfStartActivity",
                )
            }

            maker.contains("lenovo") || maker.contains("zui") ||
                maker.contains("zuk") -> {
                add(
                    "com.lenovo.security",
                    "com.lenovo.security.autorun.AutoRunActivity",
                )
                add(
                    "com.zui.safecenter",
                    "com.zui.safecenter.permission.startup.StartupAppListActivity",
                )
            }
        }
        return list
    }

    /** 打开当前厂商自启动管理页，拿不准时跳应用信息页。 */
    private fun openAutoStartSettings(): Boolean {
        // startIntentSafely skips components that do not resolve on this device, so the first
        // installed candidate opens. With none, the app details page is the fallback.
        for (intent in autoStartIntents()) {
            if (startIntentSafely(intent)) return true
        }
        return startAppDetailsSettings()
    }

    /** 打开本应用的系统通知设置页，失败时退到应用详情页。 */
    private fun openNotificationSettings() {
        try {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } catch (_: Exception) {
            // The fallback startActivity is outside any try, so its exception reaches the caller.
            val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(fallback)
        }
    }

    /** 启动 Activity，失败时返回 false。 */
    private fun tryStartActivity(intent: Intent): Boolean {
        // Unlike startIntentSafely, this does not resolve the intent first. An unresolved intent
        // shows up as an exception, which becomes false.
        return try {
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 打开本应用的系统应用详情页。 */
    private fun startAppDetailsSettings(): Boolean {
        return try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 先确认 Intent 能解析到 Activity 再启动。 */
    private fun startIntentSafely(intent: Intent): Boolean {
        return try {
            // A null from resolveActivity means no activity matches, so false is returned without
            // trying the launch.
            if (packageManager.resolveActivity(intent, 0) == null) return false
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }
}
