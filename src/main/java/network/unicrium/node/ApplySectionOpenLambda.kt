/*
 * Callback that sets the shared open flag to true; calling it again changes nothing.
 */
package network.unicrium.node

import androidx.compose.runtime.MutableState

/** Opens the application section. */
class ApplySectionOpenLambda(
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        open.value = true
    }
}
