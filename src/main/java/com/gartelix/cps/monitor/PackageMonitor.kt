/*
 * Classifies one game into an InstallState with a readable detail, using the package info from
 * PackageManager, its manifest meta-data, signing digests from SignatureUtil, and
 * ChannelRecordStore's record of installs made by this box. evaluate checks in a fixed order and
 * returns at the first failure: presence, signature, install record, channel id, unique tag, then
 * version. Every installed result carries the same snapshot of version, timestamps, meta-data
 * values and first signature digest. isInstalled is a lighter presence check that skips meta-data.
 */
package com.gartelix.cps.monitor

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import com.gartelix.cps.data.ChannelRecordStore
import com.gartelix.cps.model.GameItem
import com.gartelix.cps.model.GameStatus
import com.gartelix.cps.model.InstallState

/**
 * 渠道状态评估器：根据已安装包的签名、meta-data 渠道号/唯一标识、
 * 本盒子安装记录与版本号，判断游戏的安装与渠道状态。
 */
class PackageMonitor(private val context: Context) {

    fun isInstalled(packageName: String): Boolean = try {
        // Flags 0 fetch only the basic info, because the call serves just as an existence test.
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** 评估单个游戏的安装、签名与渠道状态。 */
    fun evaluate(game: GameItem): GameStatus {
        val pm = context.packageManager
        val info = try {
            pm.getPackageInfo(game.packageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            // Only game, state and detail are set; the other fields keep their defaults.
            return GameStatus(
                game = game,
                state = InstallState.NOT_INSTALLED,
                detail = "未安装"
            )
        }

        // From API 28 the long version code also carries the major version bits; older releases
        // only expose the int value.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
        val versionName = info.versionName.orEmpty()
        val firstInstall = info.firstInstallTime
        val lastUpdate = info.lastUpdateTime
        // metaData is null when the manifest declares none, so both values below fall back to "".
        val meta = info.applicationInfo?.metaData
        val actualChannel = if (game.channelMetaKey.isNotBlank()) {
            // toString lets a numeric meta-data value such as 1001 compare as the string "1001".
            meta?.get(game.channelMetaKey)?.toString().orEmpty()
        } else ""
        val actualUniqueTag = if (game.uniqueTagKey.isNotBlank()) {
            meta?.get(game.uniqueTagKey)?.toString().orEmpty()
        } else ""
        // Only the first digest is stored, un-normalized, for display and reporting.
        val signatureSha256 = SignatureUtil.getSignatureSha256(context, game.packageName).firstOrNull().orEmpty()

        fun result(state: InstallState, detail: String): GameStatus = GameStatus(
            game = game,
            state = state,
            installedVersionCode = versionCode,
            installedVersionName = versionName,
            firstInstallTime = firstInstall,
            lastUpdateTime = lastUpdate,
            actualChannelId = actualChannel,
            actualUniqueTag = actualUniqueTag,
            signatureSha256 = signatureSha256,
            detail = detail
        )

        if (game.expectedSignatureSha256.isNotBlank()) {
            // Both sides are normalized, and the check passes if any signer matches. It runs
            // before the install-record check, so a foreign-signed build reports a mismatch.
            val actualSignatures = SignatureUtil.getSignatureSha256(context, game.packageName).map { SignatureUtil.normalize(it) }
            val expectedSignature = SignatureUtil.normalize(game.expectedSignatureSha256)
            when {
                actualSignatures.isEmpty() -> return result(InstallState.UNKNOWN, "无法读取签名")
                !actualSignatures.contains(expectedSignature) ->
                    return result(InstallState.SIGNATURE_MISMATCH, "签名不符，疑似非官方来源")
            }
        }

        // 没有本盒子的安装记录，说明不是经本盒子安装的渠道版
        if (!ChannelRecordStore.contains(context, game.packageName)) {
            // Only the presence of a record is checked here; its contents are not compared.
            return result(
                InstallState.NEEDS_REPLACE,
                "已安装，但非本盒子安装的渠道版（可能来自应用商店），建议替换为渠道版以激活返利"
            )
        }

        // Both the key and the expected value must be set; if either is blank, the channel check
        // is skipped.
        if (game.channelMetaKey.isNotBlank() && game.expectedChannelId.isNotBlank()) {
            when {
                actualChannel.isBlank() ->
                    return result(InstallState.CHANNEL_DRIFT, "渠道号缺失，疑似被应用商店覆盖")
                actualChannel != game.expectedChannelId ->
                    return result(InstallState.CHANNEL_DRIFT, "渠道号=$actualChannel，与期望不符")
            }
        }
        if (game.uniqueTagKey.isNotBlank() && game.expectedUniqueTag.isNotBlank()) {
            when {
                actualUniqueTag.isBlank() ->
                    return result(InstallState.CHANNEL_DRIFT, "唯一标识缺失，疑似被应用商店覆盖")
                actualUniqueTag != game.expectedUniqueTag ->
                    return result(InstallState.CHANNEL_DRIFT, "唯一标识=$actualUniqueTag，与期望不符")
            }
        }

        // 版本低于期望仍算渠道正常，只在说明中提示
        val expected = game.expectedVersionCode
        // An expected value of 0 or less disables this note. For example, with 120 expected, 118
        // installed gives the lower-version detail and 125 gives plain "渠道正常".
        if (expected > 0L && versionCode < expected) {
            return result(InstallState.CHANNEL_OK, "渠道正常（版本偏低，可经盒子更新）")
        }
        return result(InstallState.CHANNEL_OK, "渠道正常")
    }
}
