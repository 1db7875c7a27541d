/*
 * Returns a 16-character uppercase hex ID that is made from a random UUID on first use and stored,
 * so later calls return the same value.
 */
package com.gartelix.cps.data

import android.content.Context
import java.util.UUID

/**
 * 设备唯一 ID：首次读取时生成并持久化，用于上报数据。
 */
object DeviceId {
    private const val PREF = "gamebox_device"
    private const val KEY = "device_id"

    fun get(context: Context): String {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        var id: String? = sp.getString(KEY, null)
        // A blank stored value is also replaced with a new ID.
        if (id.isNullOrBlank()) {
            id = UUID.randomUUID().toString().replace("-", "").take(16).uppercase()
            sp.edit().putString(KEY, id).apply()
        }
        return id
    }
}
