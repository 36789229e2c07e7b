package com.lanvilia.alone.util

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.lanvilia.alone.MainActivity

object LoginPictureHelper {
    /** The login picture is kept under the last segment of its path. */
    fun getLocalFileName(context: Context, path: String) = path.substringAfterLast('/')

    /** After a failed login, `reset` puts the entry view back to signed out. */
    fun handleLoginError(activity: AppCompatActivity, reset: Boolean) {
        if (reset) (activity as MainActivity).refreshLoginView(false, false)
    }
}
