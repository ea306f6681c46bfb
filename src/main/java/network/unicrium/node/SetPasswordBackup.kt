/*
 * When invoked, stores the literal "backup" in the pwFor state.
 */
package network.unicrium.node

import androidx.compose.runtime.MutableState

private class SetPasswordBackup(private val pwFor: MutableState<String>) : () -> Unit {
    override fun invoke() {
        pwFor.value = "backup"
    }
}
