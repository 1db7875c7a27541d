/*
 * Sends a JSON snapshot of this device and of each listed game's detected state to the backend
 * report endpoint. buildPayload builds the body from DeviceId, CustomerStore, Build, the app's
 * package info and one object per GameStatus. report then posts that string on the IO dispatcher.
 * report never throws: connection errors and non-2xx codes are only logged, so callers get no
 * signal that a report failed.
 */
package com.gartelix.cps.data

import android.content.Context
import android.util.Log
import android.os.Build
import com.gartelix.cps.model.GameStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * 把本机的游戏状态数据推送到后端。
 */
object BackendReporter {

    /** 后端地址；系统属性 gamebox.backend 可将其指向本机。 */
    val BASE_URL: String get() = System.getProperty("gamebox.backend", "https://backend.example")
    private const val REPORT_PATH = "/api/report"

    suspend fun report(context: Context, payload: String) {
        withContext(Dispatchers.IO) {
            try {
                // trimEnd removes every trailing slash, so a base with one or more trailing
                // slashes gives the same URL as a base with none.
                val url = URL(BASE_URL.trimEnd('/') + REPORT_PATH)
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    connectTimeout = 10_000
                    readTimeout = 10_000
                }
                // The body is written and the status read inside this try, so disconnect runs even
                // when the write or read throws; that exception then reaches the outer catch.
                val code = try {
                    conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                    // Reading responseCode waits for the server's reply, bounded by the 10-second
                    // readTimeout set above.
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }
                // Any status outside 200–299, such as 301 or 500, is only logged with the bare
                // code and never retried.
                if (code !in 200..299) Log.w("BackendReporter", "$code")
            } catch (e: Exception) {
                Log.w("BackendReporter", "${e.message}")
            }
        }
    }

    /** 将所有游戏的状态构造为一条上报消息（含设备信息与客户信息）。 */
    fun buildPayload(context: Context, statuses: List<GameStatus>): String {
        // The root holds the device-level fields first and then the games array, and all of it is
        // serialized once by toString at the end.
        val root = JSONObject().apply {
            put("deviceId", DeviceId.get(context))
            put("reportedAt", System.currentTimeMillis())
            // 设备当前归属的客户
            val cust = CustomerStore.get(context)
            put("customerId", cust.id)
            put("customerName", cust.name)
            put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("osVersion", Build.VERSION.SDK_INT)
            // If the package info cannot be read, appVersion falls back to an empty string instead
            // of failing the whole payload.
            val appVersion = runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            }.getOrDefault("")
            put("appVersion", appVersion)
            val games = JSONArray()
            // Games appear in the order of the statuses list, and an empty list produces an empty
            // games array.
            statuses.forEach { s ->
                games.put(JSONObject().apply {
                    put("", s.game.id)
                    put("packageName", s.game.packageName)
                    put("channelId", s.game.expectedChannelId)
                    put("name", s.game.name)
                    put("state", s.state.name)
                    put("versionCode", s.installedVersionCode)
                    put("versionName", s.installedVersionName)
                    put("firstInstallTime", s.firstInstallTime)
                    put("lastUpdateTime", s.lastUpdateTime)
                    // The actual* fields hold what was detected on the device, next to the
                    // configured expectedChannelId written above as channelId.
                    put("actualChannelId", s.actualChannelId)
                    put("actualUniqueTag", s.actualUniqueTag)
                    put("signatureSha256", s.signatureSha256)
                    put("detail", s.detail)
                })
            }
            put("games", games)
        }
        return root.toString()
    }
}
