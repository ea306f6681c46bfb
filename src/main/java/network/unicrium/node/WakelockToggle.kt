/*
 * Saves the switch position under the "wakelock" preference key, and apply writes it to disk
 * asynchronously.
 */
package network.unicrium.node

import android.content.SharedPreferences

class WakelockToggle(private val prefs: SharedPreferences) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        prefs.edit().putBoolean("wakelock", on).apply()
    }
}
