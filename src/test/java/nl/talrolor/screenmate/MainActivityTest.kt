/*
 * Checks MainActivity under Robolectric only through what it leaves behind: URLs loaded into the
 * shadow WebView, toasts, log lines, dialogs and ScreenMatePrefs values. Each test points
 * api_base_url at its own MockWebServer, queues the answers the fetch will get, and launches the
 * activity, with a saved code when the dialog should be skipped. Fetch results are awaited with
 * runUntil, while timed rules such as retry waits and key holds are driven by idle.
 */
package nl.talrolor.screenmate

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.webkit.ConsoleMessage
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["nl.talrolor.screenmate"]) // System.currentTimeMillis() follows the looper's clock
class MainActivityTest {
    private val server = MockWebServer()
    /**
     * The tests write api_base_url and saved_koppelcode here and read saved_koppelcode and
     * saved_url back.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ScreenMatePrefs", Context.MODE_PRIVATE)
    private val menuToast = "Beheerdersmenu wordt geopend..."

    @Before fun setUp() {
        server.start()
        prefs.edit().putString("api_base_url", server.url("").toString().trimEnd('/')).apply()
    }

    @After fun tearDown() = server.shutdown()

    private fun launch(code: String? = null): MainActivity {
        // The code is saved before the activity is built, so it is already there when setup()
        // takes the activity through create, start and resume.
        if (code != null) prefs.edit().putString("saved_koppelcode", code).apply()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Each body becomes one queued response with the same status, served in order, one per
     * request; answer("", "", status = 503) queues two 503s.
     */
    private fun answer(vararg bodies: String, status: Int = 200) =
        bodies.forEach { server.enqueue(MockResponse().setResponseCode(status).setBody(it)) }

    private fun loaded(activity: MainActivity) = shadowOf(activity.webView).lastLoadedUrl

    /**
     * Moves the paused main looper's clock by millis and runs the tasks that fall due; idle(0)
     * runs only those already due.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun key(activity: MainActivity, code: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0) =
        activity.dispatchKeyEvent(KeyEvent(0, 0, action, code, repeat))

    /** Whether the admin menu opened since the last call. */
    private fun menuOpened(): Boolean = (ShadowToast.getTextOfLatestToast() == menuToast).also { ShadowToast.reset() }

    private fun chooseInMenu(activity: MainActivity, item: Int) {
        key(activity, KeyEvent.KEYCODE_MENU)
        key(activity, KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_UP)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0)
        // A full MENU press opens the menu, as adminMenuOpensByMenuKeyAndLongPress checks, and the
        // latest dialog is taken to be it; item is a list position, and idle(0) runs any
        // main-looper work the click left due.
        idle(0)
    }

    @Test fun startShowsWebViewOnPurpleAndAsksForCodeAndHandsOnCrashes() {
        val handedOn = mutableListOf<Throwable>()
        val previous = Thread.UncaughtExceptionHandler { _, e -> handedOn += e }
        // Installed before the activity is built, so the activity finds it as the handler to hand
        // crashes on to and to put back on destroy.
        Thread.setDefaultUncaughtExceptionHandler(previous)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(0xFF230344.toInt(), (activity.window.decorView.background as ColorDrawable).color)
        assertNotNull(activity.findViewById(R.id.webView))
        assertNotNull(pairingDialog()!!.findViewById(R.id.confirmButton))
        assertEquals(0, server.requestCount)
        // An uncaught exception is logged, then handed on so the app ends; destroy puts the old handler back.
        val crash = IllegalStateException("kapot")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertEquals(listOf(crash), handedOn)
        assertTrue(ShadowLog.getLogsForTag(activity.TAG).any { it.msg == "❌ Onbehandelde uitzondering: kapot" })
        controller.destroy()
        assertEquals(previous, Thread.getDefaultUncaughtExceptionHandler())
    }

    @Test fun pairingWithOkSavesCodeFetchesEncodedAndLoads() {
        reportNetworkUp()
        answer("""{"url": "https://scherm.example/a"}""")
        val activity = launch()
        val dialog = pairingDialog()!!
        dialog.findViewById<Button>(R.id.confirmButton).performClick()
        assertEquals("Code mag niet leeg zijn", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        // The padded code is expected to be trimmed to AB 1&2 before saving, and in the query the
        // space becomes %20 and the & becomes %26, so the & cannot start a second query parameter.
        dialog.findViewById<EditText>(R.id.koppelcodeEditText).setText(" AB 1&2 ")
        dialog.findViewById<Button>(R.id.confirmButton).performClick()
        // The fetch runs off the main thread, so the looper is stepped until loadUrl has happened.
        assertTrue(runUntil { loaded(activity) != null })
        assertEquals("/api/get-url?code=AB%201%262", server.takeRequest().path)
        assertEquals("https://scherm.example/a", loaded(activity))
        assertEquals("AB 1&2", prefs.getString("saved_koppelcode", null))
        assertEquals("https://scherm.example/a", prefs.getString("saved_url", null))
        assertFalse(dialog.isShowing)
    }

    @Test fun doneKeepsDialogOnEmptyCodeAndPairsWithCode() {
        reportNetworkUp()
        answer("""{"url": "https://scherm.example/b"}""")
        val activity = launch()
        val editText = pairingDialog()!!.findViewById<EditText>(R.id.koppelcodeEditText)
        editText.setText("  ")
        // IME_ACTION_DONE acts as the confirm button; a code of only spaces counts as empty, so
        // nothing is saved and the dialog stays.
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Code mag niet leeg zijn", ShadowToast.getTextOfLatestToast())
        assertNotNull(pairingDialog())
        assertNull(prefs.getString("saved_koppelcode", null))
        editText.setText("K1")
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The dialog is expected to close as soon as a valid code is confirmed, before the fetch
        // has finished.
        assertNull(pairingDialog())
        assertTrue(runUntil { loaded(activity) == "https://scherm.example/b" })
        assertEquals("K1", prefs.getString("saved_koppelcode", null))
    }

    @Test fun restartWithSavedCodeLoadsWithoutDialogAddingHttpsWithoutScheme() {
        reportNetworkUp()
        answer("""{"url": "scherm.example/c"}""")
        val activity = launch("K2")
        assertNull(pairingDialog())
        assertTrue(runUntil { loaded(activity) == "https://scherm.example/c" })
        assertEquals("/api/get-url?code=K2", server.takeRequest().path)
    }

    @Test fun threeFailedTriesShowTheFetchErrorAndKeepSavedUrl() {
        reportNetworkUp()
        prefs.edit().putString("saved_url", "https://oud.example").apply()
        answer("oops", status = 500)
        answer("")
        // Three different failures in turn: a 500, an empty 200 body and JSON without a url field;
        // each counts as a failed try, and the expected toast carries the missing-url message.
        answer("""{"link": "https://scherm.example"}""")
        val start = SystemClock.uptimeMillis()
        val activity = launch("K4")
        assertTrue(runUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("Kon URL niet ophalen: URL niet gevonden in API-antwoord", ShadowToast.getTextOfLatestToast())
        // SystemClock.uptimeMillis follows the looper clock that runUntil advances, so the 6000 ms
        // can only have passed through those steps.
        assertTrue(SystemClock.uptimeMillis() - start >= 6000) // waits of 2 s and 4 s
        assertEquals(3, server.requestCount)
        assertNull(loaded(activity))
        // On failure nothing is loaded, not even the older saved_url, and that value is kept.
        assertEquals("https://oud.example", prefs.getString("saved_url", null))
    }

    @Test fun successOnThirdTryStillLoadsAndKeepsHttp() {
        reportNetworkUp()
        answer("", "", status = 503)
        answer("""{"url": "http://scherm.example/f"}""")
        val activity = launch("K5")
        assertTrue(runUntil { loaded(activity) != null })
        assertEquals("http://scherm.example/f", loaded(activity))
        assertEquals(3, server.requestCount)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test fun noNetworkIsReportedOnlyAfterTheWaits() {
        launch("K6")
        // Without reportNetworkUp the network reads as down; no toast by 30.9 s but one by 31.1 s
        // pins the give-up moment into that 200 ms window, and no request is ever sent.
        idle(30_900)
        assertNull(ShadowToast.getTextOfLatestToast())
        idle(200)
        assertEquals("Geen netwerkverbinding beschikbaar", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.requestCount)
    }

    @Test fun networkComingUpDuringTheWaitsLetsTheFetchGoOn() {
        answer("""{"url": "https://scherm.example/g"}""")
        val activity = launch("K7")
        // The network comes up 5 s into the waits, so the test expects the check to be repeated
        // rather than made once at launch.
        idle(5_000)
        reportNetworkUp()
        assertTrue(runUntil { loaded(activity) != null })
        assertEquals("https://scherm.example/g", loaded(activity))
    }

    @Test fun adminMenuOpensByMenuKeyAndLongPress() { // Konami and volume: their rules below
        val activity = launch("K8")
        ShadowToast.reset()
        key(activity, KeyEvent.KEYCODE_MENU)
        key(activity, KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_UP)
        assertTrue(menuOpened())
        // Each of these keys opens the menu when held for 3 s; its up event follows the check, so
        // the next key starts with nothing held.
        for (code in listOf(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_HOME,
                KeyEvent.KEYCODE_BUTTON_SELECT)) {
            key(activity, code)
            idle(3_000)
            assertTrue("lange druk $code", menuOpened())
            key(activity, code, KeyEvent.ACTION_UP)
        }
    }

    @Test fun longPressRules() {
        val activity = launch("K9")
        ShadowToast.reset()
        // Released at 2.9 s: no menu even 1 s later, so a release cancels the pending open.
        key(activity, KeyEvent.KEYCODE_ENTER)
        idle(2_900)
        key(activity, KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_UP)
        idle(1_000)
        assertFalse("losgelaten voor 3 s", menuOpened())

        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        idle(2_000)
        // A repeat event at 2 s is ignored, so the menu still opens 3 s after the first down.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER, repeat = 1)
        idle(1_000)
        assertTrue("herhaling start de timer niet opnieuw", menuOpened())
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)

        key(activity, KeyEvent.KEYCODE_ENTER)
        idle(2_000)
        // HOME going down at 2 s takes over from ENTER: releasing ENTER at 3.5 s opens nothing,
        // and the menu opens at 5 s, 3 s after HOME went down.
        key(activity, KeyEvent.KEYCODE_HOME)
        idle(1_500)
        key(activity, KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_UP)
        assertFalse("tweede toets neemt de timer over", menuOpened())
        idle(1_500)
        assertTrue(menuOpened())
    }

    @Test fun konamiRules() {
        val activity = launch("K10")
        ShadowToast.reset()
        val (right, left) = KeyEvent.KEYCODE_DPAD_RIGHT to KeyEvent.KEYCODE_DPAD_LEFT
        listOf(right, right, left).forEach { key(activity, it) }
        idle(2_100)
        // After right, right, left and a 2.1 s pause, this left starts a new sequence instead of
        // completing right, right, left, left.
        key(activity, left)
        assertFalse("pauze over 2 s begint opnieuw", menuOpened())
        // Counting from the left above, the presses run left, left, right, right, left, left; only
        // the last four, right, right, left, left, must match.
        listOf(left, right, right, left, left).forEach { key(activity, it) }
        assertTrue("alleen de laatste vier tellen", menuOpened())
    }

    @Test fun volumeRules() {
        val activity = launch("K11")
        ShadowToast.reset()
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN)
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN)
        assertFalse(menuOpened())
        // The test expects a change of direction between two volume presses in a row to open the
        // menu, down then up or up then down, and two equal presses not to.
        key(activity, KeyEvent.KEYCODE_VOLUME_UP)
        assertTrue(menuOpened())
        key(activity, KeyEvent.KEYCODE_VOLUME_UP)
        assertFalse(menuOpened())
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN)
        assertTrue("omhoog dan omlaag", menuOpened())
    }

    @Test fun adminMenuItems() {
        val activity = launch("K12")
        // Menu positions: 2 shows saved_url, or Niet beschikbaar when none is saved, 1 reloads the
        // WebView, 0 clears the saved code and reopens pairing, 3 finishes the activity.
        chooseInMenu(activity, 2)
        assertEquals("URL: Niet beschikbaar", ShadowToast.getTextOfLatestToast())
        prefs.edit().putString("saved_url", "https://scherm.example/h").apply()
        chooseInMenu(activity, 2)
        assertEquals("URL: https://scherm.example/h", ShadowToast.getTextOfLatestToast())
        chooseInMenu(activity, 1)
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        chooseInMenu(activity, 0)
        assertNull(prefs.getString("saved_koppelcode", null))
        assertNotNull(pairingDialog())
        chooseInMenu(activity, 3)
        assertTrue(activity.isFinishing)
    }

    @Test fun backGoesBackInWebViewThenLeaves() {
        val activity = launch("K13")
        // With history, back goes back in the WebView and the activity stays; without it, back
        // finishes the activity.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test fun pageEventsAreLoggedAndMainFrameErrorsShown() {
        val activity = launch("K14")
        val webView = activity.webView
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, "https://scherm.example/i", null)
        client.onPageFinished(webView, "https://scherm.example/i")
        // When a page finishes, the activity is expected to ask for the body's HTML length; an
        // answer of 3 is enough to log the low-content warning.
        assertEquals("document.body.innerHTML.length", shadowOf(webView).lastEvaluatedJavascript)
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("3")
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A subresource error shows no toast; the same error on the main frame shows its
        // description.
        client.onReceivedError(webView, request(false), error)
        assertNull(ShadowToast.getTextOfLatestToast())
        client.onReceivedError(webView, request(true), error)
        assertEquals("Fout bij laden pagina: net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(webView).webChromeClient.onConsoleMessage(
            ConsoleMessage("hallo", "app.js", 1, ConsoleMessage.MessageLevel.LOG)))
        val logs = ShadowLog.getLogsForTag(activity.TAG).map { it.msg }
        for (line in listOf("⏳ Begonnen met laden: https://scherm.example/i", "✅ Laden voltooid: https://scherm.example/i",
                "⚠️ Waarschuwing: Pagina lijkt erg weinig inhoud te hebben", "🌐 Console: hallo")) {
            assertTrue(line, line in logs)
        }
    }

    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse("https://scherm.example/i")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
