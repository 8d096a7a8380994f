/*
 * Unlike the tests it asserts nothing: it sets the app up the same way, lets one pairing run to an
 * end, and reports the outcome as printed lines.
 */
package nl.talrolor.screenmate

import android.content.Context
import android.widget.Button
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The start (start.sh), not a test: launches MainActivity under Robolectric, the app's host here,
 * with api_base_url at the pairing stand-in (SCREENMATE_API), types SCREENMATE_CODE into the
 * pairing dialog when it is given, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ScreenMatePrefs", Context.MODE_PRIVATE)
        prefs.edit().putString("api_base_url", System.getenv("SCREENMATE_API")).apply()
        // Marked up before launch; otherwise the run would end with the no-network toast instead
        // of a fetch.
        reportNetworkUp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.webView)
        val code = System.getenv("SCREENMATE_CODE")
        if (code != null) {
            // Preferences start empty, so no code is saved and the pairing dialog is expected; !!
            // throws if it is not showing.
            val dialog = pairingDialog()!!
            dialog.findViewById<EditText>(R.id.koppelcodeEditText).setText(code)
            dialog.findViewById<Button>(R.id.confirmButton).performClick()
            // Any toast ends the wait, error or not; the result is ignored, so after 100 s of
            // looper time it simply prints whatever state was reached.
            runUntil { webView.lastLoadedUrl != null || ShadowToast.getTextOfLatestToast() != null }
        }
        ShadowLog.getLogsForTag(activity.TAG).forEach { println("log: ${it.msg}") }
        println("Koppeldialoog open: ${pairingDialog() != null}" + if (code == null) " (wacht op een code)" else "")
        println("WebView laadt: ${webView.lastLoadedUrl}")
        println("saved_url: ${prefs.getString("saved_url", null)}")
        println("Laatste toast: ${ShadowToast.getTextOfLatestToast()}")
    }
}
