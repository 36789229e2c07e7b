package com.lanvilia.alone.repository

import android.content.Context
import com.sixrpg.opalyer.antiaddictionkit.CgAntiAddiction
import muccyalone.AppContext

/** The signed-in account, kept on the device, and its login on the game server. */
object AccountRepository {
    private fun prefs(context: Context) = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    fun setUid(context: Context, uid: String) = prefs(context).edit().putString("uid", uid).apply()

    fun getSdkUserId(context: Context): String? = prefs(context).getString("uid", null)

    fun setNickname(context: Context, nickname: String) = prefs(context).edit().putString("nickname", nickname).apply()

    /** Logs in on the game server and keeps the token that it gives. */
    suspend fun login(sessionToken: String, openId: String) = gameApi().login(sessionToken, openId).also {
        if (it.isOk) CgAntiAddiction.getInstance().setToken(AppContext.context, it.data.token)
    }
}
