/*
 * Stand-in for the sixrpg anti-addiction kit's HTTP helpers: a GET to the game server, whose
 * base URL is the setting `server.url`, parsed with Gson; callbacks come on the UI thread.
 */
package com.sixrpg.opalyer.antiaddictionkit.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.google.gson.Gson
import java.io.IOException
import java.lang.reflect.Type
import java.net.NetworkInterface
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request

interface NetCallback<T> {
    fun onStart()

    fun onNext(result: T)

    fun onError(exception: Exception)
}

object HttpUtil {
    private val client = OkHttpClient()

    fun formatQueryData(query: Map<String, String>) =
        query.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }

    /** Whether any network besides loopback is up. */
    fun checkNetStatus() = NetworkInterface.getNetworkInterfaces().toList().any { it.isUp && !it.isLoopback }

    fun <T> get(path: String, query: String, type: Type, callback: NetCallback<T>) {
        callback.onStart()
        val threads = ThreadSwitchHelper.getInstance()
        threads.doInBackGround {
            try {
                val request = Request.Builder().url(System.getProperty("server.url") + path + "?" + query).build()
                val body = client.newCall(request).execute().use {
                    if (!it.isSuccessful) throw IOException("HTTP " + it.code())
                    it.body()!!.string()
                }
                val result: T = Gson().fromJson(body, type)
                threads.doOnUiThread { callback.onNext(result) }
            } catch (e: Exception) {
                threads.doOnUiThread { callback.onError(e) }
            }
        }
    }
}

object ThreadSwitchHelper {
    fun getInstance() = this

    fun doOnUiThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    fun doInBackGround(block: () -> Unit) = Thread(block).start()
}

object CgGsonUtil {
    fun <T> fromJson(json: String, type: Class<T>): T = Gson().fromJson(json, type)
}

object ToastUtil {
    fun toast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}
