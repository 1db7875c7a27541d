/*
 * End-to-end tests that drive MainActivity through its Compose UI and check three places: the
 * screen, local stores such as ChannelRecordStore and CustomerStore, and the reports received by
 * the backend double. The test itself plays the system: it installs packages, grants or denies the
 * unknown-sources permission through the package manager shadow, and reports install failures.
 * Downloads, installs and broadcasts finish asynchronously, so checks poll with waitFor until the
 * UI catches up.
 */
package com.gartelix.cps

import android.app.Notification
import android.app.NotificationManager
import android.provider.Settings
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.gartelix.cps.data.BackendReporter
import com.gartelix.cps.data.ChannelRecordStore
import com.gartelix.cps.data.ConfigClient
import com.gartelix.cps.data.CustomerStore
import com.gartelix.cps.data.DeviceId
import com.gartelix.cps.download.Downloader
import com.gartelix.cps.monitor.MonitorService
import com.gartelix.cps.stubs.GameBoxBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** 每项功能从界面出发，经 MainActivity 与视图模型，一直走到后端替身与（由测试扮演的）系统。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class GameBoxAppTest {
    /**
     * The empty rule gives the Compose test APIs without launching anything; the activity comes
     * from launch() through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * JUnit creates a new instance for each test method, so each test starts its own backend.
     * Tests that need it down stop it and set the field to null, so tearDown skips it.
     */
    private var backend: GameBoxBackend? = startBackend()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun tearDown() {
        // A test that fails before launch() never sets scenario, hence the initialization check.
        if (::scenario.isInitialized) scenario.close()
        backend?.stop()
    }

    private fun launch() {
        // 视图模型工厂把第一个 Application 存在静态字段里；每个测试的 Application 都是新的
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    // 每轮先让主线程跑完已投递的任务（安装回调、广播），再检查条件
    private fun waitFor(timeout: Long = 10_000, condition: () -> Boolean) =
        compose.waitUntil(timeout) { compose.waitForIdle(); condition() }

    private fun waitText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches the button by its exact label inside the card tagged with gameId, because every row
     * uses the same labels.
     */
    private fun button(gameId: String, text: String): SemanticsNodeInteraction =
        compose.onNode(hasText(text) and hasAnyAncestor(hasTestTag(gameId)))

    private fun rowText(gameId: String, text: String) =
        waitFor { compose.onAllNodes(hasText(text, substring = true) and hasAnyAncestor(hasTestTag(gameId))).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Sets what ApkInstaller.canRequestInstall reads through the package manager.
     */
    private fun allowInstall(allowed: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)

    @Test
    fun startListsBundledGamesWithTheirStates() {
        // Even with no backend and the address pointed at DOWN, the rows still appear: three games
        // with their states, and no g1004.
        backend?.stop()
        backend = null
        pointAt(DOWN)
        installStarsea()
        launch()
        // Starsea is installed but has no install record, so its row asks for replacement.
        rowText("g1001", "需替换为渠道版")
        rowText("g1002", "未安装")
        rowText("g1003", "未安装")
        compose.onNodeWithTag("g1004").assertDoesNotExist()
    }

    @Test
    fun reloadShowsBackendGamesAndKeepsTheCacheWhenTheBackendIsDown() {
        launch()
        waitText("萌宠物语")
        // The first load leaves a cached config, which the refresh against DOWN must keep showing.
        assertTrue(ConfigClient.hasCache(app))
        pointAt(DOWN)
        compose.onNodeWithText("刷新").performClick()
        compose.waitForIdle()
        // The pause gives the refresh time to run and fail before the list is checked again.
        Thread.sleep(500)
        waitText("萌宠物语")
    }

    @Test
    fun customerCodeIsSavedReportedAndAnsweredByTheServer() {
        // 该客户的另一台设备已上报过一款渠道正常的游戏
        runBlocking {
            // Another device, D2, reports a CHANNEL_OK game for customer C001, so once this device
            // confirms C001 the server can answer with 安装成功.
            BackendReporter.report(app, """{"deviceId":"D2","customerId":"C001","games":[{"name":"星海传说","state":"CHANNEL_OK"}]}""")
        }
        launch()
        waitText("萌宠物语")
        compose.onNode(hasText("客户码") and hasSetTextAction()).performTextReplacement("C001")
        compose.onNode(hasText("客户名称") and hasSetTextAction()).performTextReplacement("张三")
        compose.onNodeWithText("确认客户").performClick()
        waitText("当前客户：张三（C001）")
        assertEquals(CustomerStore.Customer("C001", "张三"), CustomerStore.get(app))
        waitText("返利状态：安装成功")
        // This device's own report, keyed by its DeviceId, must carry the new customer code.
        waitFor { backend!!.reports[DeviceId.get(app)]?.getString("customerId") == "C001" }

        // Clearing the code falls back to the local estimate, marked （预估）.
        compose.onNode(hasText("客户码") and hasSetTextAction()).performTextReplacement("")
        compose.onNodeWithText("确认客户").performClick()
        waitText("返利状态：未设置客户码（预估）")
    }

    @Test
    fun downloadShowsProgressAndAFailedDownloadOnItsRow() {
        launch()
        waitText("萌宠物语")
        button("g1001", "下载").performClick()
        rowText("g1001", "已下载")
        // g1001's APK as served by the backend is 40804 bytes; RulesTest checks the same size.
        assertEquals(40804L, Downloader(app).apkFile("g1001").length())

        // With the backend stopped, g1002's download fails on its row and leaves no APK file.
        backend!!.stop()
        button("g1002", "下载").performClick()
        rowText("g1002", "下载失败：")
        assertFalse(Downloader(app).apkFile("g1002").exists())
    }

    @Test
    fun installWaitsForThePermissionThenRecordsTheChannelInstall() {
        allowInstall(false)
        launch()
        waitText("萌宠物语")
        button("g1001", "安装").performClick()
        waitText("允许本应用“安装未知应用”", substring = true)
        // Tapping 安装 without permission opens the unknown-sources settings page and records
        // nothing.
        assertTrue(startedActivities().any { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES })
        assertFalse(ChannelRecordStore.contains(app, STARSEA))

        // 授权后回到界面：先下载，再经安装会话装上（系统装好渠道版并回报成功）
        installStarsea()
        allowInstall(true)
        // Moving to STARTED pauses the resumed activity, and returning to RESUMED fires ON_RESUME
        // again, which GameBoxScreen passes to viewModel.onResume.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        rowText("g1001", "渠道正常")
        assertTrue(ChannelRecordStore.contains(app, STARSEA))
        assertEquals(40804L, Downloader(app).apkFile("g1001").length())
        // The installed game was started, which InstallResultReceiver does only for a game with
        // autoLaunchOnInstall.
        assertTrue(startedActivities().any { it.component?.packageName == STARSEA })
        waitFor {
            backend!!.reports.values.any { r ->
                val g = r.getJSONArray("games").getJSONObject(0)
                g.getString("") == "g1001" && g.getString("state") == "CHANNEL_OK"
            }
        }
    }

    @Test
    fun failedInstallShowsTheGuidance() {
        launch()
        waitText("萌宠物语")
        // The test plays the system reporting a failed install for TILEQUEST; the screen shows
        // guidance and nothing is recorded.
        systemReportsInstallFailed(TILEQUEST)
        waitText("「$TILEQUEST」安装未完成", substring = true)
        assertFalse(ChannelRecordStore.contains(app, TILEQUEST))
    }

    @Test
    fun replaceCandidatesReinstallOneThenAll() {
        allowInstall(true)
        installStarsea()
        // Dragonrise is installed with a numeric channel value but without an install record, so
        // together with Starsea it makes two replace candidates.
        installGame(DRAGONRISE, 305, "dragonrise", "DR_CHANNEL" to 1002, "DR_TAG" to "gb-dragonrise")
        launch()
        waitText("萌宠物语")
        waitText("发现 2 个游戏不是渠道版")
        // Replacing one game records it and leaves one candidate; 全部替换 handles the rest, and the
        // dialog closes once the list is empty.
        compose.onNodeWithText("替换 星海传说").performClick()
        waitFor { ChannelRecordStore.contains(app, STARSEA) }
        waitText("发现 1 个游戏不是渠道版")
        compose.onNodeWithText("全部替换").performClick()
        waitFor { ChannelRecordStore.contains(app, DRAGONRISE) }
        compose.onNodeWithText("全部替换").assertDoesNotExist()
    }

    @Test
    fun dismissCandidatesThenOpenAndReinstallFromTheRow() {
        allowInstall(true)
        // Tilequest, installed but not recorded, becomes the only candidate, and 暂不 closes the
        // dialog without reinstalling.
        installGame(TILEQUEST, 42, "tilequest", "TQ_CHANNEL" to "gbox1003", "TQ_TAG" to "gb-tilequest")
        launch()
        waitText("萌宠物语")
        waitText("发现 1 个游戏不是渠道版")
        compose.onNodeWithText("暂不").performClick()
        compose.onNodeWithText("暂不").assertDoesNotExist()
        // Called before the click so that the next startedActivities call lists only the activity
        // that 打开 starts.
        startedActivities()
        button("g1003", "打开").performClick()
        assertEquals(listOf("$TILEQUEST.Main"), startedActivities().map { it.component?.className })
        button("g1003", "重装渠道版").performClick()
        rowText("g1003", "渠道正常")
        // 方块探险配置为装好后不自动打开
        assertTrue(startedActivities().isEmpty())
    }

    @Test
    fun monitorSwitchScansAlertsAndStops() {
        // Starsea is recorded but on channel market, so it drifts; Dragonrise is recorded with the
        // right values, so one of the four games counts as 渠道正常.
        installStarsea(channel = "market")
        ChannelRecordStore.record(app, STARSEA)
        installGame(DRAGONRISE, 305, "dragonrise", "DR_CHANNEL" to 1002, "DR_TAG" to "gb-dragonrise")
        ChannelRecordStore.record(app, DRAGONRISE)
        launch()
        waitText("萌宠物语")

        // Clicking the switch makes the app start MonitorService. The test takes that intent, runs
        // the service itself through create and startCommand, and returns its NotificationManager.
        fun startService(): NotificationManager {
            compose.onNodeWithTag("monitor").performClick()
            val intent = shadowOf(app).nextStartedService
            assertEquals(MonitorService::class.java.name, intent.component?.className)
            val service = Robolectric.buildService(MonitorService::class.java, intent).create().startCommand(0, 1).get()
            return service.getSystemService(NotificationManager::class.java)!!
        }
        // Reads the body text of the notification with the given id, or null when none is posted.
        fun NotificationManager.text(id: Int) =
            shadowOf(this).getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

        var nm = startService()
        // Notification 1001 carries the count summary, and 1002 carries the alert naming the
        // drifting game.
        waitFor { nm.text(1001) == "渠道正常 1 / 共 4" }
        assertTrue(nm.text(1002)!!.startsWith("星海传说"))
        waitFor { backend!!.reports.isNotEmpty() }

        // With Starsea back on its channel, turning the switch off stops the service and shows the
        // switch off. A new run then counts two OK games and posts no alert.
        installStarsea()
        compose.onNodeWithTag("monitor").performClick()
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        compose.onNodeWithTag("monitor").assertIsOff()
        nm = startService()
        waitFor { nm.text(1001) == "渠道正常 2 / 共 4" }
        assertNull(nm.text(1002))
    }
}
