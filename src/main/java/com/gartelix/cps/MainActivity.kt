/*
 * Hosts the Compose screen and wires it to GameBoxViewModel. On create it asks for notification
 * permission, starts a backend reload and registers two receivers that turn install-result
 * broadcasts into view-model calls. The screen's monitor toggle starts or stops MonitorService,
 * then records the new state in the view model. Receivers registered in onCreate are unregistered
 * in onDestroy.
 */
package com.gartelix.cps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.gartelix.cps.install.ApkInstaller
import com.gartelix.cps.monitor.MonitorService
import com.gartelix.cps.ui.GameBoxViewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Created via viewModels(), so the same instance survives configuration changes and is shared
     * by the receivers and the screen.
     */
    private val viewModel: GameBoxViewModel by viewModels()

    // 授权结果不做处理
    private val notifPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * Both receivers are registered with the same two-action filter, so each one gets success and
     * failure broadcasts and has to check the action itself; this one ignores INSTALL_FAILED.
     */
    private val installSuccessReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == "com.gartelix.cps.INSTALL_SUCCESS") {
                // 安装成功 -> 清除失败引导, 刷新本地数据, 立即上报
                viewModel.clearInstallGuidance()
                viewModel.refresh()
                viewModel.reportNow()
            }
        }
    }

    // 安装失败 -> 提示重装渠道版
    private val installFailedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == "com.gartelix.cps.INSTALL_FAILED") {
                val pkg = intent?.getStringExtra(ApkInstaller.EXTRA_PACKAGE) ?: ""
                // This guidance text stays set until the success receiver calls
                // clearInstallGuidance.
                viewModel.setInstallGuidance(
                    "「$pkg」安装未完成（可能被手机应用商店覆盖或缺少权限）。请点下方【重装渠道版】重新下载并安装，以恢复渠道返利。"
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        requestNotifPermissionIfNeeded()
        // 启动时从后端拉取一次数据
        lifecycleScope.launch {
            viewModel.reloadFromBackend()
        }
        // 安装回调 receiver — 成功 / 失败两路
        val filter = IntentFilter("com.gartelix.cps.INSTALL_SUCCESS").apply {
            addAction("com.gartelix.cps.INSTALL_FAILED")
        }
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, and ContextCompat applies
        // the flag on API levels that need it.
        ContextCompat.registerReceiver(this, installSuccessReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, installFailedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The view model records the requested monitor state right after start or stop
                    // is called, without waiting for any result from the service.
                    GameBoxScreen(
                        viewModel = viewModel,
                        onMonitorToggle = { enabled ->
                            if (enabled) MonitorService.start(this@MainActivity)
                            else MonitorService.stop(this@MainActivity)
                            viewModel.setMonitorRunning(enabled)
                        },
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // runCatching swallows the exception thrown for a receiver that is not registered, so a
        // failure here does not skip the second unregister.
        runCatching { unregisterReceiver(installSuccessReceiver) }
        runCatching { unregisterReceiver(installFailedReceiver) }
    }

    /**
     * Only API 33 and above need a runtime grant for POST_NOTIFICATIONS, so older versions skip
     * the request, and an already granted permission is not asked for again.
     */
    private fun requestNotifPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                notifPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}
