/*
 * The project's core helpers.
 */
package muccyalone

import android.app.Activity
import android.content.Context
import android.widget.Toast

/** The application context and its strings; MainActivity sets it on create. */
object AppContext {
    lateinit var context: Context

    fun getString(resId: Int): String = context.getString(resId)
}

/** How a view model request shows itself: the loading view, and a tip on error. */
class RequestOptions(val showLoading: Boolean, val showError: Boolean)

object GameConfig {
    var IS_CG_GAME = java.lang.Boolean.getBoolean("game.cg")
}

/** Texts by key, from the app's string resources. */
object LocaleText {
    fun getText(key: String): String =
        AppContext.context.getString(AppContext.context.resources.getIdentifier(key, "string", AppContext.context.packageName))
}

object Tips {
    fun show(text: String) = Toast.makeText(AppContext.context, text, Toast.LENGTH_SHORT).show()
}

interface LoginPlatform {
    fun checkActivity(activity: Activity)

    fun startLoginFlow(context: Activity, gid: String, callback: ((status: String) -> Unit)?)

    fun tryAutoLogin(context: Activity, uid: String, callback: ((status: String) -> Unit)?)
}
