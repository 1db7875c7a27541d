/*
 * Pairs a game's status with its download state, which starts idle.
 */
package com.gartelix.cps.ui

import com.gartelix.cps.model.GameStatus

data class GameRow(
    val status: GameStatus,
    val download: DownloadUi = DownloadUi.Idle,
)
