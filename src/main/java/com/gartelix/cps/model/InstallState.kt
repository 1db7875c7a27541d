/*
 * Possible outcomes of checking one game's installation against its expected values.
 */
package com.gartelix.cps.model

enum class InstallState {
    NOT_INSTALLED,
    CHANNEL_OK,
    CHANNEL_DRIFT,
    SIGNATURE_MISMATCH,
    NEEDS_REPLACE,
    UNKNOWN
}
