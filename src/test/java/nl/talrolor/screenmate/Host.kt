/*
 * Lets a test mark the network as up before launch, step the paused main looper until a condition
 * holds, and find the pairing dialog, which is told apart from other dialogs such as the admin
 * menu by its code field.
 */
package nl.talrolor.screenmate

import android.app.Dialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

// The host's part, shared by the tests and StartApp: Robolectric reports no validated internet by
// default, and the fetch runs on a real IO thread while its waits run on the paused main looper.

fun reportNetworkUp() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // The capabilities are attached to whichever network is active, so a later lookup of the
    // active network sees both internet and validated.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Advances the main looper's clock in 100 ms steps until [done], at most 100 s of its time. */
fun runUntil(done: () -> Boolean): Boolean {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return true
        // idleFor moves only the looper's clock, so the short real sleep gives the IO thread time
        // to get its answer. done is first checked after a step, so at least 100 ms of looper time
        // always passes.
        Thread.sleep(5)
    }
    return false
}

/** The pairing-code dialog, when it is showing. */
fun pairingDialog(): Dialog? =
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<android.view.View>(R.id.koppelcodeEditText) != null }
