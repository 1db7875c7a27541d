/*
 * Works out a user's rebate status in one of two ways: a local estimate from the channel states of
 * installed games, or a remote read of the customer-status endpoint. fetch returns null for a
 * blank customer id, a non-2xx reply or any exception, so a caller can fall back to localEstimate,
 * whose results keep remote=false.
 */
package com.gartelix.cps.data

import android.content.Context
import android.util.Log
import com.gartelix.cps.model.GameStatus
import com.gartelix.cps.model.InstallState
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object StatusClient {

    private const val PATH = "/api/customer-status"

    /** 本地兜底：凭已装游戏的渠道状态粗判 */
    fun localEstimate(customerId: String, statuses: List<GameStatus>): RebateStatus {
        if (customerId.isBlank()) {
            return RebateStatus(RebateStage.NOT_SET, "未设置客户码")
        }
        // Only CHANNEL_OK games count. For example, two OK games and one drifted game give
        // INSTALLED with installedGames=2 and abnormal=true.
        val ok = statuses.count { it.state == InstallState.CHANNEL_OK }
        // The abnormal flag is worked out separately from the stage, so it can be set on either
        // outcome.
        val abnormal = statuses.any {
            it.state == InstallState.SIGNATURE_MISMATCH || it.state == InstallState.CHANNEL_DRIFT
        }
        return if (ok > 0) {
            RebateStatus(RebateStage.INSTALLED, "安装成功", abnormal = abnormal, installedGames = ok)
        } else {
            RebateStatus(RebateStage.PENDING_INSTALL, "待安装游戏", abnormal = abnormal)
        }
    }

    /** 拉服务端真实返利状态；失败返回 null */
    suspend fun fetch(context: Context, customerId: String): RebateStatus? {
        if (customerId.isBlank()) return null
        // The blocking HTTP work runs on the IO dispatcher, so callers may suspend from any
        // thread.
        return withContext(Dispatchers.IO) {
            try {
                // trimEnd('/') keeps exactly one slash before PATH.
                // 系统属性 gamebox.rebate 可将地址指向本机。
                val u = System.getProperty("gamebox.rebate", "https://rebate.example").trimEnd('/') + PATH +
                    "?customer=" + URLEncoder.encode(customerId, "UTF-8")
                val conn = (URL(u).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 8000
                    readTimeout = 8000
                }
                val text = try {
                    val code = conn.responseCode
                    // Leaving the coroutine here still runs the finally block, so the connection
                    // is disconnected before null is returned.
                    if (code !in 200..299) return@withContext null
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }
                // A body that is not valid JSON throws here, and the catch below turns that into
                // null.
                val j = JSONObject(text)
                // A missing "stage" key gives an empty string, which stageOf maps to NOT_SET.
                val stage = stageOf(j.optString("stage"))
                RebateStatus(
                    stage = stage,
                    label = j.optString("stageLabel", stage.name),
                    note = j.optString("note", ""),
                    abnormal = j.optBoolean("abnormal", false),
                    installedGames = j.optInt("channelOk", 0),
                    validConversions = j.optInt("validConversions", 0),
                    remote = true
                )
            } catch (e: Exception) {
                Log.w("StatusClient", "拉取返利状态失败: ${e.message}")
                null
            }
        }
    }

    /**
     * Any unknown or missing name falls to NOT_SET instead of throwing.
     */
    private fun stageOf(name: String?): RebateStage = when (name) {
        "REBATE_SETTLED" -> RebateStage.REBATE_SETTLED
        "INSTALLED" -> RebateStage.INSTALLED
        "REBATE_PROCESSING" -> RebateStage.REBATE_PROCESSING
        "PENDING_INSTALL" -> RebateStage.PENDING_INSTALL
        else -> RebateStage.NOT_SET
    }
}
