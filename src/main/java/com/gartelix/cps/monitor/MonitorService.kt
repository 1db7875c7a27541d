/*
 * A foreground service that, once started, keeps evaluating every game's install state through
 * GameRepository, sends the full status list to a backend, and shows the result in two
 * notifications. onCreate builds the repository, registers both notification channels and enters
 * the foreground before onStartCommand launches the scan loop. The loop and the report calls share
 * one scope, which onDestroy cancels. Each scan either posts or clears the alert and rewrites the
 * counter in the persistent notification. Callers use start and stop in the companion object
 * instead of building intents themselves.
 */
package com.gartelix.cps.monitor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.gartelix.cps.MainActivity
import com.gartelix.cps.data.BackendReporter
import com.gartelix.cps.data.GameRepository
import com.gartelix.cps.model.GameStatus
import com.gartelix.cps.model.InstallState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 实时监控前台服务：
 * - 常驻通知条
 * - 每 [SCAN_INTERVAL_MS] 重新评估一次渠道，并上报结果
 * - 渠道异常时在状态栏推送告警，同时更新常驻通知中的正常数量
 */
class MonitorService : Service() {

    /**
     * SupervisorJob keeps a failed child, such as a report call, from cancelling its siblings,
     * including the scan loop; Dispatchers.Default keeps scans off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var repository: GameRepository
    private var loopJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        repository = GameRepository(applicationContext)
        createChannels()
        // After startForegroundService the system expects startForeground promptly, and the
        // channel must already exist, which is why createChannels runs first.
        startForeground(FOREGROUND_ID, buildForegroundNotification("监控运行中", "正在守护渠道版本"))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start() call arrives here, so this check keeps a single scanner: a new loop is
        // launched only when there is no job yet or the previous one has ended.
        if (loopJob?.isActive != true) {
            loopJob = scope.launch {
                // 常驻循环：每隔 SCAN_INTERVAL_MS 扫描一次，直到服务销毁
                while (isActive) {
                    runScan()
                    delay(SCAN_INTERVAL_MS)
                }
            }
        }
        // START_STICKY lets the system recreate the service after it is killed; onStartCommand
        // then runs again with a null intent and restarts the loop.
        return START_STICKY
    }

    private fun runScan() {
        val statuses = repository.computeStatuses()
        // Only drift and signature mismatch raise an alert; NEEDS_REPLACE, UNKNOWN and
        // NOT_INSTALLED do not. For example, 1 drift, 3 ok and 1 not installed gives a one-game
        // alert and "3 / 5".
        val broken = statuses.filter {
            it.state == InstallState.CHANNEL_DRIFT ||
                it.state == InstallState.SIGNATURE_MISMATCH
        }

        // The report runs in its own coroutine, so a slow upload does not hold up the notification
        // updates or push back the next interval.
        scope.launch {
            BackendReporter.report(applicationContext, BackendReporter.buildPayload(applicationContext, statuses))
        }

        val nm = getSystemService(NotificationManager::class.java)
        if (broken.isNotEmpty()) {
            val names = broken.joinToString("、") { it.game.name }
            val alert = buildAlertNotification(
                title = "检测到 ${broken.size} 个游戏渠道异常",
                text = "$names 可能被覆盖，点击一键重装保住 CPS 绑定"
            )
            // Reusing ALERT_ID replaces the previous alert instead of stacking a new one each
            // minute.
            nm.notify(ALERT_ID, alert)
        } else {
            // Clears a stale alert once no game is broken any more.
            nm.cancel(ALERT_ID)
        }

        val ok = statuses.count { it.state == InstallState.CHANNEL_OK }
        // Posting again under FOREGROUND_ID updates the ongoing notification in place.
        nm.notify(
            FOREGROUND_ID,
            buildForegroundNotification("监控运行中", "渠道正常 $ok / 共 ${statuses.size}")
        )
    }

    private fun createChannels() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_FOREGROUND, "监控服务", NotificationManager.IMPORTANCE_LOW)
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ALERT, "渠道异常提醒", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    private fun contentIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Both notifications get the same PendingIntent, since the request code and intent are the
        // same; FLAG_IMMUTABLE is required when targeting Android 12 and later.
        return PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun buildForegroundNotification(title: String, text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_FOREGROUND)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .setContentIntent(contentIntent())
            .build()

    private fun buildAlertNotification(title: String, text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ALERT)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setAutoCancel(true)
            .setContentIntent(contentIntent())
            .build()

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        loopJob?.cancel()
        // Cancelling the scope also stops any report coroutines still in flight.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val FOREGROUND_ID = 1001
        private const val ALERT_ID = 1002
        private const val SCAN_INTERVAL_MS = 60_000L // 轮询间隔（毫秒）
        private const val CHANNEL_FOREGROUND = "monitor_foreground"
        private const val CHANNEL_ALERT = "monitor_alert"

        fun start(context: Context) {
            val intent = Intent(context, MonitorService::class.java)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MonitorService::class.java))
        }
    }
}
