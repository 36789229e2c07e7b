/*
 * Signs the player in through the Xiaomi game SDK and then against the game server. If the SDK
 * already holds an account with a non-empty session id, that session is reused; otherwise the SDK
 * login screen is opened. Either way the session id and Xiaomi uid reach dispatchWithAccount,
 * which calls the server in the activity's lifecycleScope and reports "1" for success or "2" for
 * failure to the caller's callback. startLoginFlow also decorates the entry view: an icon for CG
 * games, or a picture read from disk in the background for other games.
 */
package com.lanvilia.alone

import android.app.Activity
import android.graphics.drawable.Drawable
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.lanvilia.alone.base.IRootView
import com.lanvilia.alone.bean.AntiAddictionConfigWrapper
import com.lanvilia.alone.repository.AccountRepository
import com.lanvilia.alone.util.LifecycleFlowHelper
import com.lanvilia.alone.util.LoginPictureHelper
import com.sixrpg.cgnetwork.core.ResResponse
import com.sixrpg.opalyer.antiaddictionkit.bean.BaseResult
import com.sixrpg.opalyer.antiaddictionkit.bean.LoginResult
import com.sixrpg.opalyer.antiaddictionkit.util.CgGsonUtil
import com.sixrpg.opalyer.antiaddictionkit.util.ThreadSwitchHelper
import com.sixrpg.opalyer.antiaddictionkit.util.ToastUtil
import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import muccyalone.GameConfig
import muccyalone.LocaleText
import muccyalone.LoginPlatform
import muccyalone.RequestOptions
import muccyalone.Tips

/**
 * Keeps no mutable fields of its own; the login state it reads comes from the MiCommplatform
 * account, and what it writes goes to AccountRepository and MainActivity.
 */
object XiaomiLoginManager: LoginPlatform {
    private const val TAG = "DiffOfLogin"
    /**
     * 提供给外层使用的登录检查和显示方法
     */

    override fun checkActivity(activity: Activity) {

    }

    /**
     * 登录检查和显示方法
     * @param context Activity
     * @param gid String
     * @param callback Function1<[@kotlin.ParameterName] String, Unit>?
     */
    override fun startLoginFlow(
        context: Activity,
        gid: String,
        callback: ((status: String) -> Unit)?
    ) {
        // For CG games only success reaches the caller. A status of "2" with IS_CG_GAME true
        // invokes nothing, so failures go unreported; for other games every status is forwarded.
        val filterResult: (status: String) -> Unit = { r ->
            if (GameConfig.IS_CG_GAME) {//CG 游戏只回调登录成功
                if (r == "1") {
                    callback?.invoke(r)
                }
            } else {//其余情况直接回调
                callback?.invoke(r)
            }
        }

        (context as MainActivity).setLoginAction(true) {
            // This runs each time MainActivity triggers the login action, so the account is
            // checked at that moment rather than when the flow starts.
            val miAccountInfo = MiCommplatform.getInstance().miAccountInfo
            if (miAccountInfo != null && !miAccountInfo.sessionId.isNullOrEmpty()) {//如果 miAccountInfo 已存在且sessionId有值，代表已经登录，直接走登录流程
                context.dispatchWithAccount(miAccountInfo.sessionId, miAccountInfo.uid, filterResult)
            } else {//如果没有有效 sessionId，则唤起登录
                context.launchXiaomiLogin(gid, filterResult)
            }
        }

        //CG 游戏显示入口图标，否则加载登录图片
        if (GameConfig.IS_CG_GAME) {
            // setEntryImage changes the view, so it runs on the UI thread.
            ThreadSwitchHelper.getInstance().doOnUiThread {
                context.showEntryIcon()
            }
        } else {
            //加载图片，需要子线程运行
            ThreadSwitchHelper.getInstance().doInBackGround {
                // Loading parses JSON and decodes a file, so it runs off the UI thread and posts
                // the drawable back itself.
                context.loadLoginPicture(gid)
            }
        }
    }

    /**
     * 尝试自动登录
     * @param context Activity
     * @param uid String
     * @param callback Function1<[@kotlin.ParameterName] String, Unit>?
     */
    override fun tryAutoLogin(
        context: Activity,
        uid: String,
        callback: ((status: String) -> Unit)?
    ) {
        if (context !is MainActivity) return
        val miAccountInfo = MiCommplatform.getInstance().miAccountInfo
        // Uses the same session check as startLoginFlow, but the callback is not filtered, so CG
        // games also receive "2" here.
        if (miAccountInfo == null || miAccountInfo.sessionId.isNullOrEmpty()) {
            context.launchXiaomiLogin(uid, callback)
        } else {
            context.dispatchWithAccount(miAccountInfo.sessionId, miAccountInfo.uid, callback)
        }
    }


    /**
     * 启动登录流程
     */
    private fun Activity.launchXiaomiLogin(gid: String, callback: ((status: String) -> Unit)?) {
        if (this !is MainActivity) return
        // The SDK answers asynchronously with a result code and an account, and both go to
        // dispatchXiaomiLoginResult.
        MiCommplatform.getInstance().miLogin(this) { code, miAccountInfo -> this.dispatchXiaomiLoginResult(code, miAccountInfo, callback) }
    }

    private fun Activity.dispatchXiaomiLoginResult(code: Int, xiaomiAccount: MiAccountInfo, callback: ((status: String) -> Unit)?) {
        // Only code 0 goes on to the server. -18006 does nothing at all, so no toast appears and
        // the callback is not called. -12 reports failure and also calls
        // LoginPictureHelper.handleLoginError. -102 and any other code show the toast and report
        // "2".
        when (code) {
            0 -> {// 登录成功，获取账号uid和小米Session
                val openId = xiaomiAccount.uid// 获取用户的登陆后的UID(即用户唯一标识)
                val accessToken = xiaomiAccount.sessionId// 获取用户的登陆的Session
                // The uid and nickname are stored before the server call, so they are already
                // saved even if the server then rejects the login.
                AccountRepository.setUid(this, openId)
                AccountRepository.setNickname(this, xiaomiAccount.nikename)

                (this as MainActivity).dispatchWithAccount(accessToken, openId, callback)
            }
            -18006 -> {//不做处理
            }
            -102 -> {
                ToastUtil.toast(this, LocaleText.getText("KEY_OF_LOGIN_FAIL"))
                callback?.invoke("2")//登录失败
            }
            -12 -> {
                ToastUtil.toast(this, LocaleText.getText("KEY_OF_LOGIN_FAIL"))
                callback?.invoke("2")//登录失败
                LoginPictureHelper.handleLoginError(this as AppCompatActivity, true)
            }
            else -> {//其他错误
                ToastUtil.toast(this, LocaleText.getText("KEY_OF_LOGIN_FAIL"))
                callback?.invoke("2")//登录失败
            }
        }
    }

    /**
     * 显示登录图标
     */
    private fun Activity.showEntryIcon() {
        // A cast, so any Activity other than MainActivity throws ClassCastException.
        (this as MainActivity).setEntryImage(R.drawable.ic_entry)
    }

    /**
     * 加载登录图片
     * @param gid String
     */
    private fun Activity.loadLoginPicture(gid: String) {
        // The gid string is parsed as JSON whose data holds loginPicPath, which LoginPictureHelper
        // maps to a local file name.
        try {
            //获取图片资源的路径
            val antiAddictionConfigWrapper = CgGsonUtil.fromJson(
                gid,
                AntiAddictionConfigWrapper::class.java
            )
            val configBean = antiAddictionConfigWrapper.data
            val fileName = LoginPictureHelper.getLocalFileName(
                this,
                configBean.loginPicPath
            )
            // createFromPath returns null when the file is missing or cannot be decoded, and that
            // null is passed on to setEntryDrawable unchanged.
            val drawable =
                Drawable.createFromPath(getExternalFilesDir(null)?.absolutePath + File.separator + fileName)
            //需要回到主界面操作
            ThreadSwitchHelper.getInstance().doOnUiThread {
                showLoginPicture(drawable)
            }
        } catch (e: IOException) {
            // An IOException is only printed, so no picture is set and no status is reported.
            e.printStackTrace()
        }
    }

    /**
     * 显示登录图片
     * @param drawable Drawable?
     */
    private fun Activity.showLoginPicture(drawable: Drawable?) {
        (this as MainActivity).setEntryDrawable(drawable)
    }

    /**
     * 使用账号登录
     */
    private fun MainActivity.dispatchWithAccount(sessionToken: String?, openId: String?, callback: ((status: String) -> Unit)?) {
        //协程状态绑定 activity，防止内存泄露
        lifecycleScope.launch(Dispatchers.Main){
            // A null token or id is sent as an empty string, so the server call is still made.
            val flow = requestLogin(this@dispatchWithAccount, sessionToken ?: "", openId ?: "")
            //绑定 activity 生命周期，处于 Created 以上才能收到
            LifecycleFlowHelper.bindLifecycle(
                flow,
                lifecycle,
                Lifecycle.State.CREATED
            ).collectLatest { response ->
                response.onSuccess {
                    // Success needs both isOk and non-null data; if either is missing, the view is
                    // reset, "2" is reported and the server message is shown.
                    val loginResult = it.data
                    if (it.isOk && loginResult != null) {///登录成功
                        this@dispatchWithAccount.updateLoginState(true)
                        callback?.invoke("1")//登录成功
                    } else {
                        // msg为响应描述信息
                        this@dispatchWithAccount.refreshLoginView(false, false)
                        callback?.invoke("2")//登录失败
                        Tips.show(LocaleText.getText("KEY_OF_LOGIN_FAIL") + "：${it.msg}")
                    }
                }.onErrorException { error ->
                    this@dispatchWithAccount.refreshLoginView(false, false)
                    // An exception gets the same handling as a rejected response, except that the
                    // exception message is shown in place of msg.
                    callback?.invoke("2")//登录失败
                    Tips.show(LocaleText.getText("KEY_OF_LOGIN_FAIL") + "：${error.message}")
                }
            }
        }
    }

    /**
     * 登录服务器
     * @param view IRootView<*>
     * @param sessionToken String
     * @param openId String
     */
    private fun requestLogin(
        view: IRootView<*>,
        sessionToken: String,
        openId: String
    ): Flow<ResResponse<BaseResult<LoginResult>>> {
        // Sends AccountRepository.login through the view's ViewModel and returns the result, which
        // dispatchWithAccount binds to the lifecycle at CREATED before collecting it.
        return view.getViewModel().request(
            RequestOptions(true, false)
        ) {
            AccountRepository.login(sessionToken, openId)
        }
    }

}
