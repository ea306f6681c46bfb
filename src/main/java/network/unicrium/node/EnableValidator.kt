/*
 * Finishes switching the validator on. It clears askOn, saves true, sets the same value in the
 * shared status and calls restartIfRunning with the running flag captured at construction.
 */
package network.unicrium.node

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

class EnableValidator(
    private val prefs: SharedPreferences,
    private val ctx: Context,
    private val running: Boolean,
    private val askOn: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        askOn.value = false
        prefs.edit().putBoolean("validator", true).apply()
        Node.set(SetValidatorStatusTrue)
        restartIfRunning(ctx, running)
    }
}
