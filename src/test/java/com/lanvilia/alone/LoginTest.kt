/*
 * Robolectric tests of login, from the entry tap through the SDK answer and the game-server login
 * to the label, the saved token and the stored uid. Each test starts a fresh MainActivity through
 * Host, which clears the SDK account. The SDK outcome is chosen through the mi.uid and
 * mi.login.code properties. The logged status is "1" on success and "2" on failure, and code
 * -18006 logs nothing.
 */
package com.lanvilia.alone

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.lanvilia.alone.repository.AccountRepository
import com.sixrpg.opalyer.antiaddictionkit.CgAntiAddiction
import java.io.File
import muccyalone.GameConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun goodAccountSignsInOnServerAndAutoLoginReusesSession() {
        val activity = Host.start()
        assertEquals("未登录", Host.state(activity))
        // "login 1" means both the SDK and the game server accepted uid 10001.
        assertEquals("login 1", Host.login(activity))
        assertEquals("已登录", Host.state(activity))
        assertTrue(CgAntiAddiction.getInstance().getToken(activity)!!.isNotEmpty())
        assertEquals("10001", AccountRepository.getSdkUserId(activity))

        var status: String? = null
        // The callback may come later, so the looper is idled until status is set.
        XiaomiLoginManager.tryAutoLogin(activity, "10001") { status = it }
        Host.idleUntil { status != null }
        assertEquals("1", status)
    }

    @Test
    fun failuresReportTwoAndCancelReportsNothing() {
        val activity = Host.start()
        assertEquals("login 2", Host.login(activity, code = -102))
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast())
        assertEquals("login 2", Host.login(activity, code = -12))
        // No status line is logged, so Host.login returns null.
        assertNull(Host.login(activity, code = -18006))
        // The server refuses an account with no uid.
        assertEquals("login 2", Host.login(activity, uid = ""))
        assertEquals("登录失败：no session", ShadowToast.getTextOfLatestToast())
        assertEquals("未登录", Host.state(activity))
    }

    @Test
    fun cgGameShowsIconAndReportsOnlySuccess() {
        // A global var, restored in finally so that later tests in the same JVM see false again.
        GameConfig.IS_CG_GAME = true
        try {
            val activity = Host.start()
            val entry = activity.findViewById<ImageView>(R.id.entry)!!
            assertEquals(R.drawable.ic_entry, shadowOf(entry.drawable).createdFromResId)
            // For a CG game the failed SDK login logs no status line.
            assertNull(Host.login(activity, code = -102))
            assertEquals("login 1", Host.login(activity))
        } finally {
            GameConfig.IS_CG_GAME = false
        }
    }

    @Test
    fun otherGamesShowLoginPictureFromFiles() {
        val files = RuntimeEnvironment.getApplication().getExternalFilesDir(null)
        // copyTo throws if login.png already exists, so this needs an empty files directory.
        File("src/main/res/drawable/ic_entry.png").copyTo(File(files, "login.png"))
        val entry = Host.start().findViewById<ImageView>(R.id.entry)!!
        // A bitmap with no resource id means the picture was read from the file, not from
        // R.drawable.ic_entry; idleUntil fails after 30 seconds if it never appears.
        Host.idleUntil { entry.drawable is BitmapDrawable && shadowOf(entry.drawable).createdFromResId == -1 }
    }
}
