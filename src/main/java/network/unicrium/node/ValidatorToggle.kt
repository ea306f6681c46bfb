/*
 * Handles the validator switch differently for each direction. Switching on only raises askOn and
 * leaves saving the setting to EnableValidator. Switching off saves false, clears the status flag
 * and calls restartIfRunning.
 */
package network.unicrium.node

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

class ValidatorToggle(
    private val prefs: SharedPreferences,
    private val ctx: Context,
    private val running: Boolean,
    private val askOn: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        if (on) {
            askOn.value = true
        } else {
            prefs.edit().putBoolean("validator", false).apply()
            Node.set(ClearValidatorStatus)
            restartIfRunning(ctx, running)
        }
    }
}
