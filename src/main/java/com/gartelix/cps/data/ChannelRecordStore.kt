/*
 * Keeps a persisted set of package names in private SharedPreferences, and contains, record and
 * remove each read the current set fresh.
 */
package com.gartelix.cps.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 渠道记录库：本机记录下来的渠道安装游戏包名集合（按包名去重）。
 */
object ChannelRecordStore {

    private const val PREF = "gamebox_channel_installs"
    private const val KEY_SET = "pkg_set"

    private fun sp(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** 该包名是否已在渠道记录库中。 */
    fun contains(context: Context, packageName: String): Boolean =
        (sp(context).getStringSet(KEY_SET, emptySet()) ?: emptySet()).contains(packageName)

    /** 把游戏记录进渠道库（按包名去重，重复记录不会产生重复条目）。 */
    fun record(context: Context, packageName: String) {
        val sp = sp(context)
        // The set returned by getStringSet must not be modified in place, so a HashSet copy is
        // edited and then written back.
        val set = HashSet(sp.getStringSet(KEY_SET, emptySet()) ?: emptySet())
        // The write happens only when add returns true, so recording the same package twice leaves
        // the preferences untouched.
        if (set.add(packageName)) {
            sp.edit().putStringSet(KEY_SET, set).apply()
        }
    }

    /** 从渠道库移除一条记录。 */
    fun remove(context: Context, packageName: String) {
        val sp = sp(context)
        val set = HashSet(sp.getStringSet(KEY_SET, emptySet()) ?: emptySet())
        // Removing a name that is not in the set skips the write.
        if (set.remove(packageName)) {
            sp.edit().putStringSet(KEY_SET, set).apply()
        }
    }
}
