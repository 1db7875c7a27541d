/*
 * Keeps the device's customer code and name in a private SharedPreferences file. get returns empty
 * strings for keys never written, and set overwrites both keys in one edit, which apply writes out
 * asynchronously.
 */
package com.gartelix.cps.data

import android.content.Context

/**
 * 客户身份：设备当前归属的客户（客户码 + 名称），持久化在本地；未设置时均为空。
 */
object CustomerStore {
    private const val PREF = "gamebox_customer"
    private const val KEY_ID = "customer_id"
    private const val KEY_NAME = "customer_name"

    data class Customer(val id: String, val name: String)

    fun get(context: Context): Customer {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return Customer(sp.getString(KEY_ID, "").orEmpty(), sp.getString(KEY_NAME, "").orEmpty())
    }

    fun set(context: Context, id: String, name: String) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY_ID, id)
            .putString(KEY_NAME, name)
            .apply()
    }
}
