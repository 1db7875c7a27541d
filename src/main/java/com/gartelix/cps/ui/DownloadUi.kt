/*
 * UI download states: idle, progress by percent, finished, or failed with a message.
 */
package com.gartelix.cps.ui

sealed class DownloadUi {
    data object Idle : DownloadUi()
    data class Downloading(val percent: Int) : DownloadUi()
    data object Downloaded : DownloadUi()
    data class Failed(val message: String) : DownloadUi()
}
