/*
 * Backs a game-list screen, exposing each game's install status, per-game download progress,
 * customer identity, rebate status and the unknown-sources install permission flow as StateFlows.
 * refresh computes statuses on a background dispatcher and rebuilds the rows, keeping each row's
 * existing download state. It then publishes a local rebate estimate, which a remote result
 * replaces when the customer id is not blank. install sends the user to the permission settings
 * when installing unknown apps is not allowed and remembers the game id. onResume resumes that
 * install once the permission is granted. Download progress reaches the UI through updateDownload,
 * which replaces the whole row list.
 */
package com.gartelix.cps.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.gartelix.cps.data.BackendReporter
import com.gartelix.cps.data.ConfigClient
import com.gartelix.cps.data.CustomerStore
import com.gartelix.cps.data.GameRepository
import com.gartelix.cps.data.RebateStage
import com.gartelix.cps.data.RebateStatus
import com.gartelix.cps.data.StatusClient
import com.gartelix.cps.download.Downloader
import com.gartelix.cps.install.ApkInstaller
import com.gartelix.cps.model.InstallState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GameBoxViewModel(app: Application) : AndroidViewModel(app) {

    private val repository = GameRepository(app)
    private val downloader = Downloader(app)

    private val _rows = MutableStateFlow<List<GameRow>>(emptyList())
    val rows: StateFlow<List<GameRow>> = _rows.asStateFlow()

    // 监控后台服务是否在运行
    private val _monitorRunning = MutableStateFlow(false)
    val monitorRunning: StateFlow<Boolean> = _monitorRunning.asStateFlow()

    fun setMonitorRunning(running: Boolean) { _monitorRunning.value = running }

    // 客户身份
    private val _customer = MutableStateFlow(CustomerStore.get(app))
    val customer: StateFlow<CustomerStore.Customer> = _customer.asStateFlow()

    // 返利状态：每次刷新重算
    private val _rebateStatus =
        MutableStateFlow(RebateStatus(RebateStage.NOT_SET, "未设置客户码"))
    val rebateStatus: StateFlow<RebateStatus> = _rebateStatus.asStateFlow()

    /**
     * The new identity is persisted before the flow changes. reportNow and refreshRebateStatus
     * each launch their own coroutine, so their network calls can finish in either order.
     */
    fun setCustomer(id: String, name: String) {
        CustomerStore.set(getApplication(), id, name)
        _customer.value = CustomerStore.Customer(id, name)
        reportNow()             // 确认后立刻上报
        refreshRebateStatus()
    }

    /** 先用本地估算，再尝试用远端结果覆盖。 */
    fun refreshRebateStatus() {
        viewModelScope.launch {
            val c = _customer.value
            val statuses = withContext(Dispatchers.Default) { repository.computeStatuses() }
            // The estimate is published first so the UI always has a value. A null fetch result
            // leaves the estimate in place.
            _rebateStatus.value = StatusClient.localEstimate(c.id, statuses)
            if (c.id.isNotBlank()) {
                StatusClient.fetch(getApplication(), c.id)?.let { _rebateStatus.value = it }
            }
        }
    }

    // 补安装候选：已安装但需要替换的游戏
    private val _replaceCandidates = MutableStateFlow<List<GameRow>>(emptyList())
    val replaceCandidates: StateFlow<List<GameRow>> = _replaceCandidates.asStateFlow()

    // 正在等待“安装未知应用权限”授权后自动继续安装的游戏 id
    private val _pendingInstall = MutableStateFlow<String?>(null)
    val pendingInstall: StateFlow<String?> = _pendingInstall.asStateFlow()

    // 是否需要提示用户去开启安装权限
    private val _installPermissionNeeded = MutableStateFlow(false)
    val installPermissionNeeded: StateFlow<Boolean> = _installPermissionNeeded.asStateFlow()

    // 安装反馈提示
    private val _installGuidance = MutableStateFlow<String?>(null)
    val installGuidance: StateFlow<String?> = _installGuidance.asStateFlow()

    fun setInstallGuidance(msg: String?) { _installGuidance.value = msg }
    fun clearInstallGuidance() { _installGuidance.value = null }

    /** 回到前台：刷新状态。 */
    fun onResume() {
        // 回到 App：静默刷新状态
        refresh()
        // 若用户已授权“安装未知应用”，且有待安装的游戏，自动继续安装
        val pending = _pendingInstall.value
        // If the user comes back from settings without granting the permission, the pending id is
        // kept and the next resume checks again.
        if (pending != null && ApkInstaller.canRequestInstall(getApplication())) {
            _pendingInstall.value = null
            _installPermissionNeeded.value = false
            install(pending)
        }
    }

    /**
     * Only the first completed refresh fills replaceCandidates. Later refreshes never refill it,
     * so a dismissed or emptied prompt stays empty.
     */
    private var firstScanDone = false

    /**
     * 重新计算各游戏的当前状态。
     * 计算在后台线程里跑，避免卡 UI。
     */
    fun refresh() {
        viewModelScope.launch {
            val statuses = withContext(Dispatchers.Default) {
                repository.computeStatuses()
            }
            // 保留已有的下载状态
            val current = _rows.value.associateBy { it.status.game.id }
            _rows.value = statuses.map { st ->
                GameRow(status = st, download = current[st.game.id]?.download ?: DownloadUi.Idle)
            }

            // 首次扫描：找出需要替换的游戏 → 提示补安装
            if (!firstScanDone) {
                firstScanDone = true
                // This reads the rows assigned just above, so the candidates carry the merged
                // download states.
                _replaceCandidates.value = _rows.value
                    .filter { it.status.state == InstallState.NEEDS_REPLACE }
            }

            // 本地估算先出，再拉后端覆盖（拉不到保留本地）
            val c = _customer.value
            _rebateStatus.value = StatusClient.localEstimate(c.id, statuses)
            if (c.id.isNotBlank()) {
                StatusClient.fetch(getApplication(), c.id)?.let { _rebateStatus.value = it }
            }
        }
    }

    /** 强制重新拉取后端配置并刷新。 */
    fun reloadFromBackend() {
        viewModelScope.launch {
            // invalidate runs before refresh, so the refresh's computeStatuses comes after the
            // newly cached config.
            ConfigClient.fetchAndCache(getApplication())
            repository.invalidate()
            refresh()
        }
    }

    /** 立即上报一次当前状态。 */
    fun reportNow() {
        viewModelScope.launch {
            val statuses = withContext(Dispatchers.Default) {
                repository.computeStatuses()
            }
            // The payload is built from freshly computed statuses, not from the current rows.
            val payload = BackendReporter.buildPayload(getApplication(), statuses)
            BackendReporter.report(getApplication(), payload)
        }
    }

    /** 下载指定游戏 APK（带进度）。 */
    fun download(gameId: String) {
        // Ids not yet in rows, such as before the first refresh finishes, are ignored silently.
        val row = _rows.value.find { it.status.game.id == gameId } ?: return
        val game = row.status.game
        // Progress is set to 0 before the coroutine starts, so the UI reacts at once.
        updateDownload(gameId, DownloadUi.Downloading(0))
        viewModelScope.launch {
            try {
                downloader.download(game.id, game.apkUrl) { pct ->
                    updateDownload(gameId, DownloadUi.Downloading(pct.coerceAtLeast(0)))
                }
                updateDownload(gameId, DownloadUi.Downloaded)
            } catch (e: Exception) {
                updateDownload(gameId, DownloadUi.Failed(e.message ?: "下载失败"))
            }
        }
    }

    /** 安装指定游戏 APK；本地没有则先下载。 */
    fun install(gameId: String) {
        val row = _rows.value.find { it.status.game.id == gameId } ?: return
        val game = row.status.game
        val apk = downloader.apkFile(game.id)
        val ctx = getApplication<Application>()
        // 清掉上一次的安装提示
        clearInstallGuidance()
        // 先确保“允许安装未知应用”
        if (!ApkInstaller.canRequestInstall(ctx)) {
            // Only one pending id is held. A later call overwrites an earlier one.
            _pendingInstall.value = gameId
            _installPermissionNeeded.value = true
            ApkInstaller.openUnknownSourceSettings(ctx)
            return
        }
        _installPermissionNeeded.value = false
        // 权限已开：清掉 pending
        _pendingInstall.value = null
        viewModelScope.launch {
            // A zero-length file counts as missing and is downloaded again.
            val target = if (apk.exists() && apk.length() > 0) {
                apk
            } else {
                updateDownload(gameId, DownloadUi.Downloading(0))
                try {
                    downloader.download(game.id, game.apkUrl) { pct ->
                        updateDownload(gameId, DownloadUi.Downloading(pct.coerceAtLeast(0)))
                    }.also {
                        updateDownload(gameId, DownloadUi.Downloaded)
                    }
                } catch (e: Exception) {
                    updateDownload(gameId, DownloadUi.Failed(e.message ?: "下载失败"))
                    // This ends only this coroutine, so no install is attempted after a failed
                    // download.
                    return@launch
                }
            }
            // 下载完成后再校验一次：仍不允许安装则转去授权
            if (!ApkInstaller.canRequestInstall(ctx)) {
                _pendingInstall.value = gameId
                _installPermissionNeeded.value = true
                ApkInstaller.openUnknownSourceSettings(ctx)
                return@launch
            }
            withContext(Dispatchers.IO) { ApkInstaller.install(ctx, target, game.packageName) }
        }
    }

    /** 重新安装（删除本地 APK 后重新下载安装）。 */
    fun reinstall(gameId: String) {
        val row = _rows.value.find { it.status.game.id == gameId } ?: return
        // The delete result is ignored. With no local file, install has to download again. If the
        // permission is missing, install stops with the file already gone.
        downloader.apkFile(row.status.game.id).delete()
        updateDownload(gameId, DownloadUi.Idle)
        install(gameId)
    }

    /** 单个补安装，并从候选中移除。 */
    fun replace(gameId: String) {
        reinstall(gameId)
        // The candidate is removed as soon as reinstall returns, before its download or install
        // finishes.
        _replaceCandidates.value = _replaceCandidates.value.filterNot {
            it.status.game.id == gameId
        }
    }

    /** 依次补安装全部候选。 */
    fun replaceAll() {
        val ids = _replaceCandidates.value.map { it.status.game.id }
        // The list is cleared before the loop. Each reinstall launches its own coroutine, so the
        // downloads overlap. When the permission is missing, each call overwrites pendingInstall,
        // and only the last id stays pending.
        _replaceCandidates.value = emptyList()
        ids.forEach { reinstall(it) }
    }

    /** 关闭补安装提示。 */
    fun dismissReplaceCandidates() {
        _replaceCandidates.value = emptyList()
    }

    /** 打开已安装的游戏。 */
    fun openGame(gameId: String) {
        val row = _rows.value.find { it.status.game.id == gameId } ?: return
        val ctx = getApplication<Application>()
        // A null result, for example when the package has no launchable activity, means nothing is
        // started.
        val launch = ctx.packageManager.getLaunchIntentForPackage(row.status.game.packageName)
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than an Activity.
        launch?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (launch != null) ctx.startActivity(launch)
    }

    private fun updateDownload(gameId: String, state: DownloadUi) {
        // Every row whose id matches gets the new state. All other rows are kept unchanged.
        _rows.value = _rows.value.map {
            if (it.status.game.id == gameId) it.copy(download = state) else it
        }
    }
}
