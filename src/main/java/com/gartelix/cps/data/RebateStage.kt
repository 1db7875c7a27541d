/*
 * The five values are declared in order, so ordinal comparisons follow the listed sequence.
 */
package com.gartelix.cps.data

/**
 * 推广游戏的「返利状态」阶段。
 */
enum class RebateStage {
    NOT_SET,
    PENDING_INSTALL,
    INSTALLED,
    REBATE_PROCESSING,
    REBATE_SETTLED
}
