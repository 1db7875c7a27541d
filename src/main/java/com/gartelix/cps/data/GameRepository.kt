/*
 * Turns the game config JSON into GameItem objects and passes each one to PackageMonitor.evaluate
 * to get a GameStatus. loadGames reads ConfigClient's cache file when hasCache is true and
 * otherwise reads the bundled games.json. It parses the games array once and keeps the list in
 * memory until invalidate clears it, so a newly fetched config is used only after invalidate.
 * computeStatuses reuses that list but evaluates every game again on each call.
 */
package com.gartelix.cps.data

import android.content.Context
import com.gartelix.cps.model.GameItem
import com.gartelix.cps.model.GameStatus
import com.gartelix.cps.monitor.PackageMonitor
import org.json.JSONObject

/**
 * 游戏清单仓库：优先读取本地缓存的远程配置（filesDir/games_remote.json，由 ConfigClient 拉取），
 * 没有缓存再回退到内置的 assets/games.json。解析后对每个游戏执行检测，得到状态列表。
 */
class GameRepository(private val context: Context) {

    private val monitor = PackageMonitor(context)
    /**
     * null means not loaded yet; it is set only after a full parse succeeds, so a failed parse
     * leaves it null and the next call tries again.
     */
    private var cachedGames: List<GameItem>? = null

    /** 清空缓存，下次 loadGames 重新读取。 */
    fun invalidate() { cachedGames = null }

    /** 读取（并缓存）清单：远程缓存优先，回退内置 assets。 */
    fun loadGames(): List<GameItem> {
        cachedGames?.let { return it }
        val json = if (ConfigClient.hasCache(context)) {
            ConfigClient.cacheFile(context).readText()
        } else {
            context.assets.open("games.json").bufferedReader().use { it.readText() }
        }
        // getJSONArray and getString throw when games or a required field is missing, so one bad
        // entry fails the whole load. opt fields get defaults instead, such as expectedVersionCode
        // 0 and autoLaunchOnInstall true.
        val arr = JSONObject(json).getJSONArray("games")
        val list = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            GameItem(
                id = o.getString(""),
                name = o.getString("name"),
                packageName = o.getString("packageName"),
                apkUrl = o.getString("apkUrl"),
                expectedSignatureSha256 = o.optString("expectedSignatureSha256"),
                channelMetaKey = o.optString("channelMetaKey"),
                expectedChannelId = o.optString("expectedChannelId"),
                uniqueTagKey = o.optString("uniqueTagKey"),
                expectedUniqueTag = o.optString("expectedUniqueTag"),
                expectedVersionCode = o.optLong("expectedVersionCode", 0L),
                autoLaunchOnInstall = o.optBoolean("autoLaunchOnInstall", true),
                iconUrl = o.optString("iconUrl")
            )
        }
        cachedGames = list
        return list
    }

    /** 对清单中每个游戏执行检测，返回状态列表（同步）。 */
    fun computeStatuses(): List<GameStatus> =
        loadGames().map { monitor.evaluate(it) }

    /** 读取单个游戏的当前状态。 */
    fun computeStatus(game: GameItem): GameStatus = monitor.evaluate(game)
}
