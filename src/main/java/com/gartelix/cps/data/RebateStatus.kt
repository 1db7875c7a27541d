package com.gartelix.cps.data

/**
 * 用户的【返利状态】。
 *
 * 两种来源：
 *  1. 服务端 /api/customer-status（remote=true）
 *  2. 本地装游状态粗判（remote=false 供 UI 标注「预估」）
 */
data class RebateStatus(
    val stage: RebateStage,
    val label: String,
    val note: String = "",
    val abnormal: Boolean = false,
    val installedGames: Int = 0,
    val validConversions: Int = 0,
    /** true = 来自服务端真实数据；false = 本地装游状态粗判的预估 */
    val remote: Boolean = false
)
