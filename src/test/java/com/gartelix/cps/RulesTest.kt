/*
 * Unit checks of the status rules in GameRepository.computeStatus and of StatusClient's local
 * rebate estimate. They also cover how ConfigClient, StatusClient and Downloader behave when the
 * network fails or answers badly. Install states are set up by installing packages with chosen
 * arguments and metadata and by adding or removing ChannelRecordStore entries, then read back
 * through status.
 */
package com.gartelix.cps

import com.gartelix.cps.data.ChannelRecordStore
import com.gartelix.cps.data.ConfigClient
import com.gartelix.cps.data.GameRepository
import com.gartelix.cps.data.RebateStage
import com.gartelix.cps.data.StatusClient
import com.gartelix.cps.download.Downloader
import com.gartelix.cps.model.GameItem
import com.gartelix.cps.model.GameStatus
import com.gartelix.cps.model.InstallState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 渠道判定、返利估算与各条出错路径。 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Computes the status of the configured game with that package; first throws if no game has
     * it.
     */
    private fun status(pkg: String): GameStatus {
        val repository = GameRepository(app)
        return repository.computeStatus(repository.loadGames().first { it.packageName == pkg })
    }

    private fun assertStatus(pkg: String, state: InstallState, detail: String) {
        val s = status(pkg)
        assertEquals(state, s.state)
        assertEquals(detail, s.detail)
    }

    @Test
    fun signatureIsJudgedBeforeTheInstallRecord() {
        // With no package present the state is NOT_INSTALLED.
        assertStatus(STARSEA, InstallState.NOT_INSTALLED, "未安装")
        ChannelRecordStore.record(app, STARSEA)
        // The record is present, yet the third installGame argument market gives
        // SIGNATURE_MISMATCH and null gives UNKNOWN, so the signature is judged before the record.
        installGame(STARSEA, 120, "market", "SS_CHANNEL" to "gbox1001", "SS_UNIQUE_TAG" to "gb-starsea")
        assertStatus(STARSEA, InstallState.SIGNATURE_MISMATCH, "签名不符，疑似非官方来源")
        installGame(STARSEA, 120, null, "SS_CHANNEL" to "gbox1001", "SS_UNIQUE_TAG" to "gb-starsea")
        assertStatus(STARSEA, InstallState.UNKNOWN, "无法读取签名")
        // 签名对了，但不是经本盒子安装的
        ChannelRecordStore.remove(app, STARSEA)
        installStarsea()
        // The right signature without a record yields NEEDS_REPLACE.
        assertEquals(InstallState.NEEDS_REPLACE, status(STARSEA).state)
    }

    @Test
    fun recordedGameIsJudgedByChannelUniqueTagAndVersion() {
        ChannelRecordStore.record(app, STARSEA)
        installStarsea(channel = "market")
        // With the record in place, each metadata fault is drift with its own detail: wrong
        // channel, missing channel, wrong unique tag.
        assertStatus(STARSEA, InstallState.CHANNEL_DRIFT, "渠道号=market，与期望不符")
        installGame(STARSEA, 120, "starsea", "SS_UNIQUE_TAG" to "gb-starsea")
        assertStatus(STARSEA, InstallState.CHANNEL_DRIFT, "渠道号缺失，疑似被应用商店覆盖")
        installGame(STARSEA, 120, "starsea", "SS_CHANNEL" to "gbox1001", "SS_UNIQUE_TAG" to "store")
        assertStatus(STARSEA, InstallState.CHANNEL_DRIFT, "唯一标识=store，与期望不符")
        // A lower version code with correct metadata is still CHANNEL_OK, with a note to update
        // through the box.
        installGame(STARSEA, 118, "starsea", "SS_CHANNEL" to "gbox1001", "SS_UNIQUE_TAG" to "gb-starsea")
        assertStatus(STARSEA, InstallState.CHANNEL_OK, "渠道正常（版本偏低，可经盒子更新）")
        assertEquals(118L, status(STARSEA).installedVersionCode)
        installStarsea()
        assertStatus(STARSEA, InstallState.CHANNEL_OK, "渠道正常")
        // 数字形式的渠道号按字符串比较
        ChannelRecordStore.record(app, DRAGONRISE)
        installGame(DRAGONRISE, 305, "dragonrise", "DR_CHANNEL" to 1002, "DR_TAG" to "gb-dragonrise")
        assertEquals(InstallState.CHANNEL_OK, status(DRAGONRISE).state)
    }

    @Test
    fun localRebateEstimate() {
        // Wraps each given state in a GameStatus of one placeholder game.
        fun of(vararg states: InstallState) = states.map { GameStatus(GameItem("g", "g", "p", "", ""), it) }
        // A customer code of only a space counts as not set, even with a CHANNEL_OK game.
        assertEquals(RebateStage.NOT_SET, StatusClient.localEstimate(" ", of(InstallState.CHANNEL_OK)).stage)
        val installed = StatusClient.localEstimate("C1", of(InstallState.CHANNEL_OK, InstallState.CHANNEL_DRIFT))
        assertEquals(RebateStage.INSTALLED, installed.stage)
        // Of CHANNEL_OK plus CHANNEL_DRIFT only one game counts as installed, the drift sets
        // abnormal, and the estimate is not remote.
        assertEquals(1, installed.installedGames)
        assertTrue(installed.abnormal)
        assertFalse(installed.remote)
        // With no game on its channel the stage is PENDING_INSTALL, and NEEDS_REPLACE does not
        // mark abnormal.
        val pending = StatusClient.localEstimate("C1", of(InstallState.NEEDS_REPLACE, InstallState.NOT_INSTALLED))
        assertEquals(RebateStage.PENDING_INSTALL, pending.stage)
        assertFalse(pending.abnormal)
    }

    @Test
    fun backendErrorsLeaveNoCacheAndNoStatus() = runBlocking {
        pointAt(DOWN)
        // With an unreachable backend, no config is saved and no status is returned.
        assertFalse(ConfigClient.fetchAndCache(app))
        assertNull(StatusClient.fetch(app, "C1"))
        val backend = startBackend()
        assertNull(StatusClient.fetch(app, "C1")) // 从未上报的客户：404
        backend.stop()
        // An HTTP 500 returns false and leaves no cache.
        val broken = serve(500, "{}")
        pointAt(broken.url)
        assertFalse(ConfigClient.fetchAndCache(app))
        assertFalse(ConfigClient.hasCache(app))
        broken.stop(0)
        // A 200 whose body is not valid JSON gives null rather than a partial status.
        val malformed = serve(200, "{stage:")
        pointAt(malformed.url)
        assertNull(StatusClient.fetch(app, "C1"))
        malformed.stop(0)
        // An unknown stage maps to NOT_SET but keeps the server's label and counts as remote.
        val unknownStage = serve(200, """{"stage":"REFUNDED","stageLabel":"已退款"}""")
        pointAt(unknownStage.url)
        val s = StatusClient.fetch(app, "C1")!!
        assertEquals(RebateStage.NOT_SET, s.stage)
        assertEquals("已退款", s.label)
        assertTrue(s.remote)
        unknownStage.stop(0)
    }

    @Test
    fun downloadReportsProgressAndLeavesNoFileWhenItFails() = runBlocking {
        val downloader = Downloader(app)
        val backend = startBackend()
        val seen = mutableListOf<Int>()
        val apk = downloader.download("g1001", backend.url() + "/apk/g1001.apk") { seen += it }
        backend.stop()
        assertEquals(40804L, apk.length())
        // With a 16 KiB buffer the 40804 bytes take at least three reads, giving for example 40,
        // 80 and 100.
        assertTrue(seen.size > 1 && seen.last() == 100)

        val missing = serve(404, "")
        val error = runCatching { downloader.download("g1001", missing.url + "/apk/x.apk") {} }.exceptionOrNull()
        assertEquals("下载失败（HTTP 404）", error?.message)
        // The earlier g1001 download is gone too, because download deletes the target before
        // connecting.
        assertFalse(downloader.apkFile("g1001").exists())
        missing.stop(0)
        // The server declares 1000 bytes but sends ten, so the download fails and no file is left.
        val cut = serve(200, "0123456789", length = 1000)
        assertTrue(runCatching { downloader.download("g1001", cut.url) {} }.isFailure)
        assertFalse(downloader.apkFile("g1001").exists())
        cut.stop(0)
    }
}
