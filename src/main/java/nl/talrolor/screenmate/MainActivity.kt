/*
 * Runs a full-screen WebView that shows a page chosen by a pairing API. On start, a koppelcode
 * saved in SharedPreferences is used if there is one; otherwise a dialog that cannot be cancelled
 * collects one. processKoppelcode stores that code and then calls fetchUrlAndLoad. fetchUrlAndLoad
 * waits for a validated network, asks the API for a URL with retries, saves it as "saved_url" and
 * hands it to loadFinalUrl. dispatchKeyEvent watches for a long press, the menu key, an arrow
 * pattern or a volume pair, and each of these opens an admin menu that can reset the code, reload,
 * show the saved URL or close the activity.
 */
package nl.talrolor.screenmate

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Key-tracking state is only read and written from dispatchKeyEvent and from the long-press
 * runnable, and both run on the main looper.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate after setContentView, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
    /**
     * Holds "saved_koppelcode" and "saved_url", and is read for an optional "api_base_url" that
     * overrides the default API base.
     */
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Wall-clock time in milliseconds of the last arrow press, compared with SEQUENCE_TIMEOUT to
     * decide whether the arrow pattern starts over.
     */
    private var lastKeyTime = 0L
    /**
     * Created on the main looper in onCreate, so longPressRunnable always runs on the UI thread.
     */
    private var longPressHandler: Handler? = null
    /**
     * The handler that was in place before onCreate installed its own; the new handler passes
     * crashes to it, and onDestroy puts it back.
     */
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null
    private var isWebViewLoaded = false
    val TAG = "ScreenMate"
    /**
     * The arrow-pattern check (capped at 10 entries) and the volume check (trimmed to the newest
     * 5) share this list, so presses of one kind stay visible to the other.
     */
    private val keySequence = mutableListOf<Int>()

    // Eenvoudiger Konami code (alleen pijltjestoetsen)
    private val konamiSequence = listOf(
        KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT
    )
    // Directe menu-combinatie (eenvoudig voor gebruikers, alleen één druk op menu)
    private val menuKeyCombination = listOf(KeyEvent.KEYCODE_MENU)
    /**
     * Longest gap in milliseconds allowed between two arrow presses; a longer pause clears
     * keySequence before the new press is added.
     */
    private val SEQUENCE_TIMEOUT = 2000 // 2 seconden
    /**
     * Time in milliseconds that Enter, center, Home, Menu or Select must stay down before
     * longPressRunnable opens the admin menu.
     */
    private val LONG_PRESS_DURATION = 3000L // 3 seconden voor beheerdersmenu
    /**
     * Key whose long-press timer is pending, or -1 when no timer is pending.
     */
    private var currentLongPressKey = -1

    /**
     * Posted with LONG_PRESS_DURATION on each qualifying key-down and removed on the matching
     * key-up, so it only runs if the key was held for the full time.
     */
    private val longPressRunnable = Runnable {
        if (currentLongPressKey != -1) {
            Log.d(TAG, "Lange druk gedetecteerd op keyCode: $currentLongPressKey")
            showAdminMenu()
            // Resetting to -1 lets the next press of the same key start a fresh timer instead of
            // being treated as a repeat.
            currentLongPressKey = -1
        }
    }

    // Netwerkcheck
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network or missing capabilities both count as offline.
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        // Both flags are required, so a network the system has not yet confirmed as reaching the
        // internet counts as unavailable.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Voeg een crashhandler toe voor extra debug-informatie; daarna beëindigt de vorige handler de app
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is read before the replacement is set, so the replacement can log
        // the crash and then pass it on for normal crash handling.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e(TAG, "❌ Onbehandelde uitzondering: ${throwable.message}", throwable)
            defaultHandler?.uncaughtException(thread, throwable)
        }

        window.decorView.setBackgroundColor(Color.parseColor("#230344"))
        WebView.setWebContentsDebuggingEnabled(true)
        // Hides the status and navigation bars; the sticky immersive flag lets an edge swipe show
        // them briefly before they hide again.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // Keeps the soft keyboard hidden when the window gains focus; the pairing dialog asks for
        // the keyboard itself.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Must exist before any key event arrives, because dispatchKeyEvent posts the long-press
        // runnable to it.
        longPressHandler = Handler(Looper.getMainLooper())

        // Initialiseer componenten
        setContentView(R.layout.activity_main)
        // setContentView must run first; without it findViewById returns null and this non-null
        // assignment throws.
        webView = findViewById(R.id.webView)

        // Configureer WebView
        setupWebView()

        sharedPreferences = getSharedPreferences("ScreenMatePrefs", MODE_PRIVATE)
        val savedKoppelcode = sharedPreferences.getString("saved_koppelcode", null)

        // A null or empty value both mean there is no stored pairing, so the dialog is shown; a
        // stored code goes straight to the API fetch without any user input.
        if (savedKoppelcode.isNullOrEmpty()) {
            showCustomCodeDialog()
        } else {
            fetchUrlAndLoad(savedKoppelcode)
        }

        // Log dat toetsondersteuning is geïnitialiseerd
        Log.d(TAG, "MainActivity geïnitialiseerd, toetsondersteuning actief voor meerdere platforms")
    }

    // Reset koppelcode en toon opnieuw het codedialoogvenster
    fun resetKoppelcodeAndReload() {
        // Removing the key makes a restart land in the dialog as well; the page currently in the
        // WebView is not cleared here and stays until a new URL loads.
        sharedPreferences.edit().remove("saved_koppelcode").apply()
        isWebViewLoaded = false
        showCustomCodeDialog()
    }

    // Toon dialogvenster voor koppelcode
    private fun showCustomCodeDialog() {
        try {
            val dialogView = LayoutInflater.from(this).inflate(R.layout.custom_code_dialog, null)
            val koppelcodeEditText = dialogView.findViewById<EditText>(R.id.koppelcodeEditText)
            val confirmButton = dialogView.findViewById<Button>(R.id.confirmButton)

            // Because the dialog is not cancelable, back or an outside tap cannot close it; only a
            // non-empty code dismisses it.
            val dialog = AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create()

            // Stel de IME-optie in op DONE voor de "OK" knop op het toetsenbord
            koppelcodeEditText.imeOptions = EditorInfo.IME_ACTION_DONE

            // Luister naar de acties van de toetsenbord
            koppelcodeEditText.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Verberg het toetsenbord
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)

                    // Controleer of de koppelcode geldig is
                    val code = koppelcodeEditText.text.toString().trim()
                    // The emptiness check here means processKoppelcode is only reached with text;
                    // an empty field keeps the dialog open and shows a toast.
                    if (code.isNotEmpty()) {
                        processKoppelcode(code)
                        dialog.dismiss()
                    } else {
                        Toast.makeText(this, "Code mag niet leeg zijn", Toast.LENGTH_SHORT).show()
                    }
                    // Returning true consumes the Done action; any other action returns false so
                    // the editor handles it itself.
                    true
                } else false
            }

            confirmButton.setOnClickListener {
                try {
                    // Unlike the Done path, the button passes an empty code on to
                    // processKoppelcode, which shows the empty-code toast; the dialog is still
                    // only dismissed for non-empty text.
                    val code = koppelcodeEditText.text.toString().trim()
                    processKoppelcode(code)
                    if (code.isNotEmpty()) dialog.dismiss()
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Fout in confirmButton klik: ${e.message}", e)
                    Toast.makeText(this, "Fout: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }

            dialog.show()
            // Focus is requested after show, so the field is attached to the dialog window before
            // the keyboard is requested for it.
            koppelcodeEditText.requestFocus()

            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(koppelcodeEditText, InputMethodManager.SHOW_IMPLICIT)
        } catch (e: Exception) {
            // A failure while building or showing the dialog leaves no way to enter a code; only
            // the log and a toast record it.
            Log.e(TAG, "❌ Fout bij tonen dialoog: ${e.message}", e)
            // Toon een Toast als fallback
            Toast.makeText(this, "Kon dialoogvenster niet tonen: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun processKoppelcode(code: String) {
        if (code.isNotEmpty()) {
            // The code is stored before the fetch, so even if the API call later fails, the next
            // launch skips the dialog and retries with this code.
            sharedPreferences.edit().putString("saved_koppelcode", code).apply()
            try {
                // fetchUrlAndLoad returns as soon as it has launched its coroutine, so this catch
                // only sees errors raised before the launch; network and API errors are handled
                // inside the coroutine.
                fetchUrlAndLoad(code)
            } catch (e: Exception) {
                Log.e(TAG, "❌ Fout bij fetchUrlAndLoad: ${e.message}", e)
                Toast.makeText(this, "Fout bij laden: ${e.message}", Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(this, "Code mag niet leeg zijn", Toast.LENGTH_SHORT).show()
        }
    }

    // Beheerdersmenu
    private fun showAdminMenu() {
        // runOnUiThread lets both the long-press runnable and the key handlers call this method
        // the same way; when called on the main thread, it runs at once.
        runOnUiThread {
            Log.d(TAG, "Toon admin menu")
            Toast.makeText(this, "Beheerdersmenu wordt geopend...", Toast.LENGTH_SHORT).show()

            AlertDialog.Builder(this)
                .setTitle("Beheerdersmenu")
                .setItems(arrayOf("Reset Koppelcode", "Vernieuwen", "Toon URL", "Afsluiten")) { _, which ->
                    when (which) {
                        0 -> resetKoppelcodeAndReload()
                        1 -> webView.reload()
                        2 -> {
                            // Shows the last URL stored by a successful fetch, or the fallback
                            // text if none has been saved yet.
                            val url = sharedPreferences.getString("saved_url", "Niet beschikbaar")
                            Toast.makeText(this, "URL: $url", Toast.LENGTH_LONG).show()
                        }
                        3 -> finish()
                    }
                }
                .show()
        }
    }

    // Configureer WebView
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            // Lets an https page load http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // A wide viewport combined with overview mode lays the page out at its own viewport
            // width and scales it down to fit the screen.
            useWideViewPort = true
            loadWithOverviewMode = true
            // Lets audio and video start without a tap, which a screen with no touch input needs.
            mediaPlaybackRequiresUserGesture = false
            setSupportMultipleWindows(true)
            // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.d(TAG, "⏳ Begonnen met laden: $url")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.d(TAG, "✅ Laden voltooid: $url")
                isWebViewLoaded = true

                // Controleer of de pagina inhoud heeft
                webView.evaluateJavascript("document.body.innerHTML.length") { result ->
                    val contentLength = result.toIntOrNull() ?: 0
                    Log.d(TAG, "📏 Inhoudslengte: $contentLength")
                    // A body of fewer than 10 characters of HTML only produces a log line; nothing
                    // is reloaded.
                    if (contentLength < 10) {
                        Log.d(TAG, "⚠️ Waarschuwing: Pagina lijkt erg weinig inhoud te hebben")
                    }
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // With a null request, this produces the text "null" instead of throwing.
                val errorUrl = request?.url.toString()
                val errorDesc = error?.description
                Log.e(TAG, "❌ Fout bij laden pagina: ${errorDesc} voor URL: ${errorUrl}")

                // Toon foutbericht aan de gebruiker als het een hoofdframe-fout is
                if (request?.isForMainFrame == true) {
                    Toast.makeText(this@MainActivity, "Fout bij laden pagina: $errorDesc", Toast.LENGTH_LONG).show()
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
                Log.d(TAG, "🌐 Console: ${message?.message()}")
                // Returning true marks the message as handled, so this log line is its only
                // record.
                return true
            }
        }
    }

    // Verwerk toetsinvoer
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Every key event passes through here before the views see it; returning true consumes the
        // event, while falling through to super lets the WebView and dialogs receive it.
        val keyCode = event.keyCode
        val action = event.action
        val currentTime = System.currentTimeMillis()

        Log.d(TAG, "KeyEvent: keyCode=$keyCode, action=${if (action == KeyEvent.ACTION_DOWN) "DOWN" else "UP"}")

        // Start lange druk detectie voor Enter, Select, Home en Menu toetsen
        if (action == KeyEvent.ACTION_DOWN &&
            (keyCode == KeyEvent.KEYCODE_ENTER ||
                    keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_HOME ||
                    keyCode == KeyEvent.KEYCODE_MENU ||
                    keyCode == KeyEvent.KEYCODE_BUTTON_SELECT)) {

            // Holding a key produces repeated down events; returning early keeps the first timer
            // running, so the 3 s count starts at the first press and not at the latest repeat.
            if (currentLongPressKey == keyCode) return super.dispatchKeyEvent(event)

            // A different long-press key replaces the pending timer, so only one key is timed at a
            // time.
            if (currentLongPressKey != -1) longPressHandler?.removeCallbacks(longPressRunnable)

            currentLongPressKey = keyCode
            longPressHandler?.postDelayed(longPressRunnable, LONG_PRESS_DURATION)
            Log.d(TAG, "Lange druk timer gestart voor key: $keyCode")
        } else if (action == KeyEvent.ACTION_UP &&
            (keyCode == KeyEvent.KEYCODE_ENTER ||
                    keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_HOME ||
                    keyCode == KeyEvent.KEYCODE_MENU ||
                    keyCode == KeyEvent.KEYCODE_BUTTON_SELECT)) {

            // A key-up for any key other than the one being timed leaves the timer running.
            if (currentLongPressKey == keyCode) {
                longPressHandler?.removeCallbacks(longPressRunnable)
                currentLongPressKey = -1
                Log.d(TAG, "Lange druk timer geannuleerd voor key: $keyCode")
            }
        }

        // Directe activering voor menuknop
        if (action == KeyEvent.ACTION_DOWN && menuKeyCombination.contains(keyCode)) {
            Log.d(TAG, "Menu-toets gedetecteerd, direct activeren")
            showAdminMenu()
            return true
        }

        // Toetscode-sequentie voor Konami-code
        if (action == KeyEvent.ACTION_DOWN &&
            (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {

            // Example: presses at 0, 700, 1400 and 2100 ms keep the list intact, giving right,
            // right, left, left and opening the menu; a 2500 ms pause before the third press
            // clears the list, so the pattern must start again.
            if (currentTime - lastKeyTime > SEQUENCE_TIMEOUT) {
                keySequence.clear()
            }
            lastKeyTime = currentTime

            keySequence.add(keyCode)
            // Keeps at most 10 entries by dropping the oldest one.
            if (keySequence.size > 10) keySequence.removeAt(0)

            if (keySequence.size >= 4) {
                // Only the last four entries are compared, so extra presses before the pattern do
                // not block a match.
                val lastFour = keySequence.takeLast(4)
                if (lastFour == konamiSequence) {
                    Log.d(TAG, "Konami code gedetecteerd: $lastFour")
                    // Clearing after a match stops the next arrow press from reusing these
                    // entries.
                    keySequence.clear()
                    showAdminMenu()
                    return true
                }
            }
        }

        // Alternatieve methode: volumeknoppen
        when (keyCode) {
            // Volume keys are checked whether or not the arrow logic ran; they are added to the
            // same keySequence, which is trimmed to the newest 5 entries.
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (action == KeyEvent.ACTION_DOWN) {
                    keySequence.add(keyCode)
                    while (keySequence.size > 5) {
                        keySequence.removeAt(0)
                    }

                    // Order does not matter: up then down, or down then up, anywhere in the newest
                    // 5 entries opens the menu; there is no time limit, so presses far apart also
                    // count.
                    if (keySequence.contains(KeyEvent.KEYCODE_VOLUME_UP) &&
                        keySequence.contains(KeyEvent.KEYCODE_VOLUME_DOWN)) {
                        Log.d(TAG, "Volume combinatie gedetecteerd")
                        keySequence.clear()
                        showAdminMenu()
                        return true
                    }
                }
            }
        }

        // Any key not consumed above, including a volume press that did not complete a pair, goes
        // on to normal handling.
        return super.dispatchKeyEvent(event)
    }

    // Haal URL op van API en laad deze
    private fun fetchUrlAndLoad(code: String) {
        Log.d(TAG, "🔍 URL ophalen voor code: $code")

        // isBlank also rejects a code made only of whitespace, which the isNotEmpty checks
        // elsewhere would accept.
        if (code.isBlank()) {
            Log.e(TAG, "❌ Lege koppelcode gegeven")
            Toast.makeText(this, "Koppelcode mag niet leeg zijn", Toast.LENGTH_LONG).show()
            return
        }

        // lifecycleScope cancels this coroutine when the activity is destroyed, and any pending
        // delay or suspending call stops at that cancellation.
        lifecycleScope.launch {
            try {
                // Wacht tot netwerk beschikbaar is
                var waitTime = 1000L // beginnen met 1 seconde
                var attempts = 0
                val maxAttempts = 5

                // Waits 1, 2, 4, 8 and then 16 s between checks, up to 31 s in total, and then
                // checks once more below; if the network is already up, the loop is skipped.
                while (!isNetworkAvailable() && attempts < maxAttempts) {
                    Log.d(TAG, "⏳ Netwerk nog niet beschikbaar, wacht ${waitTime/1000} seconden... (poging ${attempts+1}/$maxAttempts)")
                    delay(waitTime)
                    waitTime *= 2 // exponentiële backoff
                    attempts++
                }

                // Controleer of netwerk beschikbaar is, anders foutafhandeling
                if (!isNetworkAvailable()) {
                    Log.e(TAG, "❌ Kan geen netwerkverbinding maken na $maxAttempts pogingen")
                    withContext(Dispatchers.Main) {
                        showNetworkUnavailable(this@MainActivity)
                    }
                    return@launch
                }

                // API-aanroep met retry-logica
                var apiAttempts = 0
                val maxApiAttempts = 3
                var apiSuccess = false
                var exception: Exception? = null
                var finalUrl = ""

                // Each attempt rebuilds the URL and the client, so a changed "api_base_url"
                // preference takes effect on the next retry.
                while (!apiSuccess && apiAttempts < maxApiAttempts) {
                    try {
                        // The code is URL-encoded so that characters such as spaces or & cannot
                        // break the query string.
                        val apiUrl = "${sharedPreferences.getString("api_base_url", "https://api.pairing-service.example")}/api/get-url?code=${Uri.encode(code)}"
                        val client = getOkHttpClient()
                        Log.d(TAG, "🌐 API URL: $apiUrl (poging ${apiAttempts + 1}/$maxApiAttempts)")

                        val request = Request.Builder().url(apiUrl).build()

                        // The blocking execute call runs on the IO dispatcher, and the coroutine
                        // suspends until it returns.
                        val response = withContext(Dispatchers.IO) {
                            client.newCall(request).execute()
                        }

                        Log.d(TAG, "📥 API-antwoord code: ${response.code}")

                        if (response.isSuccessful) {
                            val result = response.body?.string()
                            Log.d(TAG, "📥 API-antwoord inhoud: $result")

                            if (result.isNullOrEmpty()) {
                                throw Exception("Leeg API-antwoord")
                            }

                            // JSONObject throws on text that is not a JSON object, and the catch
                            // below counts that as a failed attempt, just like an HTTP error.
                            val json = JSONObject(result)
                            if (!json.has("url")) {
                                throw Exception("URL niet gevonden in API-antwoord")
                            }

                            finalUrl = json.getString("url")
                            Log.d(TAG, "🔗 Ruwe URL van API: $finalUrl")

                            // Voeg https:// toe als de URL geen schema heeft
                            finalUrl = when {
                                finalUrl.startsWith("http://") -> finalUrl
                                finalUrl.startsWith("https://") -> finalUrl
                                else -> {
                                    val httpsUrl = "https://$finalUrl"
                                    Log.d(TAG, "🔗 URL met https: $httpsUrl")
                                    httpsUrl
                                }
                            }

                            apiSuccess = true
                        } else {
                            // Closing the failed response releases its connection before the throw
                            // sends control into the same retry path as a network exception.
                            response.close()
                            throw Exception("API-fout: ${response.code}")
                        }
                    } catch (e: Exception) {
                        // After a failure, the wait is 2 s following the first attempt and 4 s
                        // following the second; the third failure ends the loop without waiting.
                        apiAttempts++
                        exception = e
                        Log.e(TAG, "❌ API-aanroep mislukt (poging $apiAttempts/$maxApiAttempts): ${e.message}")

                        if (apiAttempts < maxApiAttempts) {
                            val retryDelay = apiAttempts * 2000L // toenemende vertraging
                            Log.d(TAG, "⏳ Wacht ${retryDelay/1000} seconden voor nieuwe poging...")
                            delay(retryDelay)
                        }
                    }
                }

                // Als alle pogingen mislukken
                if (!apiSuccess) {
                    // Rethrows the last attempt's error so that the outer catch shows that
                    // specific message.
                    throw exception ?: Exception("API-aanroep mislukt na $maxApiAttempts pogingen")
                }

                // The URL is only saved after success, so "Toon URL" always shows the last URL the
                // API returned.
                sharedPreferences.edit().putString("saved_url", finalUrl).apply()

                // The activity may be finishing by the time the retries end; in that case the URL
                // is saved but not loaded.
                if (!isFinishing && !isDestroyed) {
                    withContext(Dispatchers.Main) {
                        loadFinalUrl(this@MainActivity, finalUrl)
                    }
                } else {
                    Log.d(TAG, "⚠️ Activity is al gesloten, URL wordt niet geladen")
                }

            } catch (e: Exception) {
                // Every failure of the whole fetch, including the final API error, ends up here
                // and is passed to showFetchError on the main thread.
                Log.e(TAG, "❌ Fout: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    showFetchError(this@MainActivity, e)
                }
            }
        }
    }

    // OkHttp-client met standaard certificaat- en hostnaamcontrole
    private fun getOkHttpClient(): OkHttpClient {
        // A new client with default settings is built on each call, so no connection pool is
        // shared between attempts.
        return OkHttpClient.Builder().build()
    }

    // Andere override-methoden
    override fun onBackPressed() {
        // Back first walks back through the WebView's history and only leaves the activity when
        // there is no history left.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes a pending long-press runnable so it cannot open a dialog on a destroyed
        // activity.
        longPressHandler?.removeCallbacks(longPressRunnable)
        // Zet de vorige crashhandler terug, zodat deze activity niet in de keten blijft hangen.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
    }
}
