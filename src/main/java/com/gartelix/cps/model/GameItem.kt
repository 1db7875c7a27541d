/*
 * One installable game: its package, APK URL, expected SHA-256 signature, and expected channel,
 * tag and version values.
 */
package com.gartelix.cps.model

/**
 * Channel, tag and icon fields default to empty strings; auto-launch defaults to true.
 */
data class GameItem(
    val id: String,
    val name: String,
    val packageName: String,
    val apkUrl: String,

    // 期望签名
    val expectedSignatureSha256: String,

    // 渠道相关（每款游戏独立 key）
    val channelMetaKey: String = "",
    val expectedChannelId: String = "",

    // 动态标签（每款游戏独立 key）
    val uniqueTagKey: String = "",
    val expectedUniqueTag: String = "",

    val expectedVersionCode: Long = 0L,

    val autoLaunchOnInstall: Boolean = true,

    // 图标（可选）
    val iconUrl: String = ""
)
