/*
 * Hosts the game's single screen. On create it stores the application context for AppContext,
 * inflates the layout and binds the entry image, the login-state text and the loading view. It
 * then hands itself to the login platform and to DiffOfPay. A tap on the entry runs whatever
 * action was last given to setLoginAction. The view model's UiEvent shows or hides the loading
 * view, and both BaseViewModel requests and refreshLoginView drive it through that UiEvent.
 */
package com.lanvilia.alone

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lanvilia.alone.base.BaseViewModel
import com.lanvilia.alone.base.IRootView
import com.lanvilia.alone.base.UiEvent
import muccyalone.AppContext
import muccyalone.LoginPlatform

/** The game's screen: the entry view that starts login, the login state and the loading view. */
class MainActivity : AppCompatActivity(), IRootView<BaseViewModel> {
    private val platform: LoginPlatform = XiaomiLoginManager
    /**
     * The lambda reads the lateinit loading field only when it runs, so showing or dismissing
     * before onCreate binds it throws UninitializedPropertyAccessException.
     */
    private val viewModel = BaseViewModel(UiEvent { loading.visibility = if (it) View.VISIBLE else View.GONE })
    private var loginAction: (() -> Unit)? = null
    private lateinit var entry: ImageView
    private lateinit var loginState: TextView
    private lateinit var loading: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before anything else, so that any later use of AppContext, such as Tips or
        // AccountRepository.login, finds a context.
        AppContext.context = applicationContext
        setContentView(R.layout.activity_main)
        entry = findViewById(R.id.entry)!!
        loginState = findViewById(R.id.login_state)!!
        loading = findViewById(R.id.loading)!!
        // While no action has been set, a tap does nothing.
        entry.setOnClickListener { loginAction?.invoke() }
        platform.checkActivity(this)
        // The callback only logs the status, as "login <status>" under TAG, and the tests read
        // that line back.
        platform.startLoginFlow(this, getString(R.string.game_config)) { Log.i(TAG, "login $it") }
        DiffOfPay.prepare(this)
    }

    override fun getViewModel() = viewModel

    /**
     * Replaces any earlier action; show only switches the entry between VISIBLE and GONE.
     */
    fun setLoginAction(show: Boolean, action: () -> Unit) {
        loginAction = action
        entry.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setEntryImage(resId: Int) = entry.setImageResource(resId)

    /** A missing picture keeps the entry view as it is. */
    fun setEntryDrawable(drawable: Drawable?) = drawable?.let { entry.setImageDrawable(it) }

    fun updateLoginState(isLogin: Boolean) =
        loginState.setText(if (isLogin) R.string.logged_in else R.string.logged_out)

    /**
     * The loading parameter shadows the loading field and only picks show or dismiss; the chosen
     * Action is called at once through the view model's UiEvent.
     */
    fun refreshLoginView(isLogin: Boolean, loading: Boolean) {
        updateLoginState(isLogin)
        (if (loading) viewModel.uiEvent().showLoading() else viewModel.uiEvent().dismissLoading()).call()
    }

    companion object {
        /**
         * Host.loginStatus reads the status line through this tag.
         */
        const val TAG = "MainActivity"
    }
}
