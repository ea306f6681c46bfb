/*
 * Callback that stores each edit of the confirmation password field in its own state holder.
 */
package network.unicrium.node

import androidx.compose.runtime.MutableState

/** Updates the second (confirmation) password field value. */
class PasswordDialogConfirmInput(
    private val confirmation: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        confirmation.value = it
    }
}
