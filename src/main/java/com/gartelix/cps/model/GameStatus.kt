/*
 * Pairs a GameItem with its InstallState and the observed version, install times, channel, tag and
 * signature.
 */
package com.gartelix.cps.model

/**
 * An unset version code defaults to -1, not 0.
 */
data class GameStatus(
    val game: GameItem,
    val state: InstallState,
    val installedVersionCode: Long = -1,
    val installedVersionName: String = "",
    val firstInstallTime: Long = 0,
    val lastUpdateTime: Long = 0,
    val actualChannelId: String = "",
    val actualUniqueTag: String = "",
    val signatureSha256: String = "",
    val detail: String = ""
)
