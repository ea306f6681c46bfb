/*
 * Submit handler for a two-field password dialog; onOk receives only the first field.
 */
package network.unicrium.node

import androidx.compose.runtime.MutableState

/** Passes the password entry to [onOk] and clears both fields. */
class PasswordDialogSubmit(
    private val onOk: (CharArray) -> Unit,
    private val password: MutableState<String>,
    private val confirmation: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onOk(password.value.toCharArray())
        // Both fields are cleared only after onOk returns.
        password.value = ""
        confirmation.value = ""
    }
}
