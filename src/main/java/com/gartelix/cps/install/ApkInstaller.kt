/*
 * Installs game APKs through the platform PackageInstaller. The caller checks canRequestInstall
 * and sends the user to the unknown-sources page if it is false; otherwise it calls install, which
 * copies the file into a session and commits it. The outcome arrives later as a broadcast to
 * InstallResultReceiver carrying the package name.
 */
package com.gartelix.cps.install

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import java.io.File

/**
 * 通过 PackageInstaller 会话安装游戏 APK；结果由 [InstallResultReceiver] 接收。
 */
object ApkInstaller {

    /**
     * Key for the package name, used on the session callback and on the app's own success and
     * failure broadcasts.
     */
    const val EXTRA_PACKAGE = "extra_package"

    /** 本应用是否已被允许“安装未知应用”。 */
    fun canRequestInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /** 打开系统的“安装未知应用”授权页（从 Application context 启动，需新任务）。 */
    fun openUnknownSourceSettings(context: Context) {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** 把 [apk] 写入安装会话并提交；状态回调带上 [packageName]。 */
    fun install(context: Context, apk: File, packageName: String) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply { setAppPackageName(packageName) }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // fsync makes sure the written bytes are persisted before commit.
                session.fsync(out)
            }
            // The session id doubles as request code, so the PendingIntents of concurrent sessions
            // stay distinct and FLAG_UPDATE_CURRENT does not overwrite another session's package
            // extra.
            val status = Intent(context, InstallResultReceiver::class.java)
                .putExtra(EXTRA_PACKAGE, packageName)
            // 系统要往回调里填入安装状态，所以必须是 MUTABLE
            val pi = PendingIntent.getBroadcast(
                context, sessionId, status,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            // commit returns at once and use closes the session afterwards; the result arrives
            // asynchronously.
            session.commit(pi.intentSender)
        }
    }
}
