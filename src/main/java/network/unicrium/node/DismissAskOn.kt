/*
 * Clears askOn without saving anything, so the validator preference stays as it was.
 */
package network.unicrium.node

import androidx.compose.runtime.MutableState

class DismissAskOn(private val askOn: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        askOn.value = false
    }
}
