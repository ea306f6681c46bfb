/*
 * Sets the shared confirm state back to false, which recomposes any composable that reads it.
 */
package network.unicrium.node

import androidx.compose.runtime.MutableState

class SetConfirmFalse(private val confirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirm.value = false
    }
}
