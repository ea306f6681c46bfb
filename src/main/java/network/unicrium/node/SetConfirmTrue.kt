/*
 * Sets the shared confirm state to true, which recomposes any composable that reads it.
 */
package network.unicrium.node

import androidx.compose.runtime.MutableState

class SetConfirmTrue(private val confirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirm.value = true
    }
}
