/*
 * Stand-in for the sixrpg anti-addiction kit (not served by any registry): keeps the game
 * server's login token on the device.
 */
package com.sixrpg.opalyer.antiaddictionkit

import android.content.Context

object CgAntiAddiction {
    fun getInstance() = this

    private fun prefs(context: Context) = context.getSharedPreferences("anti_addiction", Context.MODE_PRIVATE)

    fun getToken(context: Context): String? = prefs(context).getString("token", null)

    fun setToken(context: Context, token: String) = prefs(context).edit().putString("token", token).apply()
}
