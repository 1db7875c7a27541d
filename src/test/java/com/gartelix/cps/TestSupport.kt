/*
 * Helpers that let Robolectric tests act as both the Android system and the server. pointAt,
 * startBackend and serve send the app's "gamebox.backend" and "gamebox.rebate" requests to a local
 * HTTP server. That server is either the full GameBoxBackend or one that gives the same reply to
 * every request. installGame registers a package with the shadow package manager and also
 * registers its launcher entry. A test typically points at a server and installs games before it
 * drives the app.
 */
package com.gartelix.cps

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.core.os.bundleOf
import com.gartelix.cps.install.ApkInstaller
import com.gartelix.cps.install.InstallResultReceiver
import com.gartelix.cps.stubs.GameBoxBackend
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Path
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

// 测试在这里扮演系统与服务器的角色。

val app: Application get() = RuntimeEnvironment.getApplication()

const val STARSEA = "com.example.starsea"
const val DRAGONRISE = "com.example.dragonrise"
const val TILEQUEST = "com.example.tilequest"

/** 一个没有服务在听的本机地址。 */
val DOWN: String get() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

/**
 * Both properties get the same URL, so a single server answers config, report and rebate calls.
 * They are JVM-wide system properties, so they stay set until another call overwrites them.
 */
fun pointAt(url: String) {
    System.setProperty("gamebox.backend", url)
    System.setProperty("gamebox.rebate", url)
}

/** 在进程内启动 stubs/ 里的后端替身，并让应用指向它。 */
fun startBackend(): GameBoxBackend = GameBoxBackend(0, Path.of("stubs")).start().also { pointAt(it.url()) }

/** 对任何请求都以 [code] 和 [body] 应答的本机服务（造出坏的应答）；[length] 可声明比实际更长的内容。 */
fun serve(code: Int, body: String, length: Long = body.toByteArray().size.toLong()): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // The "/" context matches every path. When length is larger than the body, the client gets
        // fewer bytes than the header promised. For example, serve(200, "{}", 10) declares 10
        // bytes but writes 2. With the JDK HttpServer, a length of 0 means chunked encoding. That
        // is also the default when body is empty.
        createContext("/") { ex ->
            runCatching {
                ex.sendResponseHeaders(code, length)
                ex.responseBody.write(body.toByteArray())
            }
            // This call is outside runCatching, so the exchange is closed even if sending the
            // headers or the body threw.
            ex.close()
        }
        // The server is started before it is returned, so the caller can read url and send
        // requests right away.
        start()
    }

val HttpServer.url: String get() = "http://127.0.0.1:${address.port}"

/** 把游戏装进包管理器：版本、签名（[signer] 为 null 时无签名信息）与 meta-data，并给它一个启动页。 */
fun installGame(pkg: String, versionCode: Long, signer: String?, vararg meta: Pair<String, Any>) {
    // versionName is built from the code. For example, a versionCode of 120 gives "1.120".
    val info = PackageInfo().apply {
        packageName = pkg
        versionName = "1.$versionCode"
        longVersionCode = versionCode
        applicationInfo = ApplicationInfo().apply {
            packageName = pkg
            // bundleOf accepts only types that a Bundle can hold. A meta value of any other type
            // makes it throw IllegalArgumentException.
            metaData = bundleOf(*meta)
        }
        // When signer is null, signingInfo stays unset. This gives a package with no signing
        // information.
        if (signer != null) {
            signingInfo = SigningInfo().also {
                // The single signature is the UTF-8 bytes of "<signer>-channel-cert". For example,
                // signer "starsea" gives "starsea-channel-cert".
                Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("$signer-channel-cert".toByteArray())))
            }
        }
    }
    val pm = shadowOf(app.packageManager)
    pm.installPackage(info)
    // Without this entry, a launcher-intent query limited to pkg would resolve to nothing. With
    // it, the query finds the activity "<pkg>.Main".
    pm.addResolveInfoForIntent(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } },
    )
}

/** 渠道正确的星海传说。 */
fun installStarsea(channel: String = "gbox1001") =
    installGame(STARSEA, 120, "starsea", "SS_CHANNEL" to channel, "SS_UNIQUE_TAG" to "gb-starsea")

/** 像系统那样回报 [pkg] 的安装会话失败。（宿主的会话提交总是成功。） */
fun systemReportsInstallFailed(pkg: String) = app.sendBroadcast(
    Intent(app, InstallResultReceiver::class.java)
        .putExtra(ApkInstaller.EXTRA_PACKAGE, pkg)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE),
)

/** 取出至今启动过的全部 Activity。 */
fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()
