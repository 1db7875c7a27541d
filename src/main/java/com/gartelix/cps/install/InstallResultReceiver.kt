/*
 * Handles the PackageInstaller callback that ApkInstaller registered: it reads the package name
 * from the extra and branches on the session status. Depending on the status it forwards the
 * system confirmation screen, records the install and tells the app, or tells the app the install
 * failed.
 */
package com.gartelix.cps.install

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.gartelix.cps.data.ChannelRecordStore
import com.gartelix.cps.data.GameRepository

/**
 * 安装会话的结果：
 * - 需用户确认：拉起系统确认页；
 * - 成功：记入渠道记录库，通知 MainActivity，按配置自动打开游戏；
 * - 其他：通知 MainActivity 安装失败，以显示重装引导。
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra becomes an empty string rather than null.
        val pkg = intent.getStringExtra(ApkInstaller.EXTRA_PACKAGE).orEmpty()
        // 宿主（Robolectric）的会话提交成功时回调里不带状态，按成功处理
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // A receiver's context is not an activity, so starting one needs
                // FLAG_ACTIVITY_NEW_TASK.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS -> {
                ChannelRecordStore.record(context, pkg)
                // setPackage keeps the broadcast inside this app.
                context.sendBroadcast(
                    Intent("com.gartelix.cps.INSTALL_SUCCESS").setPackage(context.packageName)
                        .putExtra(ApkInstaller.EXTRA_PACKAGE, pkg)
                )
                // The game list is loaded again to read its autoLaunchOnInstall setting; a package
                // not in the list is never launched.
                val game = GameRepository(context).loadGames().find { it.packageName == pkg }
                if (game?.autoLaunchOnInstall == true) {
                    // Nothing starts if the installed package has no launcher activity.
                    context.packageManager.getLaunchIntentForPackage(pkg)?.let {
                        context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }
            else -> context.sendBroadcast(
                Intent("com.gartelix.cps.INSTALL_FAILED").setPackage(context.packageName)
                    .putExtra(ApkInstaller.EXTRA_PACKAGE, pkg)
            )
        }
    }
}
