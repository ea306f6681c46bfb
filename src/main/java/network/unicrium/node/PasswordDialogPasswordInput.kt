/*
 * Callback that writes each edit of the first password field into its state holder.
 */
package network.unicrium.node

import androidx.compose.runtime.MutableState

/** Updates the first password field value. */
class PasswordDialogPasswordInput(
    private val password: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        password.value = it
    }
}
