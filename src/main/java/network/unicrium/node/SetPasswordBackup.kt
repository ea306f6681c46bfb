/*
 * When invoked, stores the literal "backup" in the pwFor state.
 */
package network.unicrium.node

import androidx.compose.runtime.MutableState

class SetPasswordBackup(private val pwFor: MutableState<String>) : () -> Unit {
    override fun invoke() {
        pwFor.value = "backup"
    }
}
