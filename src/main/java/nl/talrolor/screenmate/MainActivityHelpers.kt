/*
 * Thin helpers that act on MainActivity: log a URL under its TAG and load it into its webView, or
 * show a long toast for no network or for a failed fetch with the exception's message.
 */
package nl.talrolor.screenmate

import android.util.Log
import android.widget.Toast

// Laadt de opgehaalde URL in de WebView
fun loadFinalUrl(activity: MainActivity, url: String) {
    Log.d(activity.TAG, "🌍 URL laden in WebView: $url")
    activity.webView.loadUrl(url)
}

// Meld dat er geen netwerkverbinding is
fun showNetworkUnavailable(activity: MainActivity) {
    Toast.makeText(activity, "Geen netwerkverbinding beschikbaar", Toast.LENGTH_LONG).show()
}

// Meld dat de URL niet opgehaald kon worden, met de oorzaak
fun showFetchError(activity: MainActivity, e: Exception) {
    Toast.makeText(activity, "Kon URL niet ophalen: ${e.message}", Toast.LENGTH_LONG).show()
}
