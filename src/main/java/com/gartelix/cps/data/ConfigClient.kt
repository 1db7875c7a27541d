/*
 * Fetches the game config with a GET to the config endpoint and saves the body for GameRepository.
 * It shares BASE_URL with BackendReporter, so both endpoints follow the gamebox.backend system
 * property. hasCache treats a missing or zero-length file as no cache.
 */
package com.gartelix.cps.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * 从后端拉取「游戏配置清单」并缓存到本地。
 *
 * GameRepository 会优先读这份缓存（filesDir/games_remote.json），没有才回退内置 assets/games.json。
 * 网络失败/非 2xx 一律返回 false（不抛异常），调用方走缓存/内置兜底。
 */
object ConfigClient {

    private const val CONFIG_PATH = "/api/config"

    fun cacheFile(context: Context): File = File(context.filesDir, "games_remote.json")

    fun hasCache(context: Context): Boolean {
        val f = cacheFile(context)
        return f.exists() && f.length() > 0L
    }

    /** 拉取最新配置并写入缓存；成功返回 true。 */
    suspend fun fetchAndCache(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = URL(BackendReporter.BASE_URL.trimEnd('/') + CONFIG_PATH)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 10_000
            }
            val text = try {
                val code = conn.responseCode
                // Returning from withContext here still runs the finally, so the connection is
                // closed and the existing cache file is left unchanged.
                if (code !in 200..299) return@withContext false
                conn.inputStream.bufferedReader(Charsets.UTF_8).use(BufferedReader::readText)
            } finally {
                conn.disconnect()
            }
            // writeText replaces the whole file, and the text is not parsed here, so its contents
            // are first checked when GameRepository.loadGames parses them.
            cacheFile(context).writeText(text)
            true
        } catch (e: Exception) {
            Log.w("ConfigClient", "${e.message}")
            false
        }
    }
}
