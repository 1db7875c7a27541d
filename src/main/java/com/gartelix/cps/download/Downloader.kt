/*
 * Fetches a game's APK on the IO dispatcher into a .part file beside the final one. The part is
 * renamed to filesDir/apks/<id>.apk only after the whole body arrived, so after a download the
 * path from apkFile holds a complete body or no file.
 */
package com.gartelix.cps.download

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 游戏 APK 下载器：文件存放在 filesDir/apks（与 res/xml/file_paths 一致）。
 */
class Downloader(private val context: Context) {

    /** 游戏 [id] 的 APK 在本地的存放位置。 */
    fun apkFile(id: String): File = File(File(context.filesDir, "apks"), "$id.apk")

    /**
     * 下载 [url] 到 [apkFile]，按已收字节回报百分比（长度未知时为 -1）。
     * 非 2xx 或连接中断时抛出异常，且不留下文件（install 会把非空文件当作已下载完成）。
     */
    suspend fun download(id: String, url: String, onProgress: (Int) -> Unit): File =
        withContext(Dispatchers.IO) {
            val target = apkFile(id)
            val part = File(target.parentFile, "$id.apk.part")
            target.parentFile?.mkdirs()
            // The previous APK is deleted before connecting, so a failed download also removes an
            // earlier good copy.
            target.delete()
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 30_000
            }
            try {
                val code = conn.responseCode
                if (code !in 200..299) throw IOException("下载失败（HTTP $code）")
                val total = conn.contentLengthLong
                var done = 0L
                conn.inputStream.use { input ->
                    part.outputStream().use { out ->
                        val buf = ByteArray(16 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // With a known length the percent is done*100/total, so 16384 of 40804
                            // bytes gives 40; an unknown length reports -1 on every chunk.
                            onProgress(if (total > 0) (done * 100 / total).toInt() else -1)
                        }
                    }
                }
                // This check is skipped when the length is unknown, since there is nothing to
                // compare against.
                if (total > 0 && done < total) throw IOException("下载中断（$done / $total 字节）")
                if (!part.renameTo(target)) throw IOException("无法保存安装包")
                target
            } finally {
                // This also runs on success; after the rename the .part file no longer exists, so
                // the delete only matters for failures.
                part.delete()
                conn.disconnect()
            }
        }
}
