/*
 * Saves the switch position under the "boot" preference key, and apply writes it to disk
 * asynchronously.
 */
package network.unicrium.node

import android.content.SharedPreferences

class BootToggle(private val prefs: SharedPreferences) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        prefs.edit().putBoolean("boot", on).apply()
    }
}
