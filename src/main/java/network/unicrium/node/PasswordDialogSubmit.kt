/*
 * Submit handler for a two-field password dialog; onOk receives only the first field.
 */
package network.unicrium.node

import androidx.compose.runtime.MutableState

/** Passes the password entry to [onOk] and clears both fields. */
class PasswordDialogSubmit(
    private val onOk: (CharArray) -> Unit,
    private val a: MutableState<String>,
    private val b: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onOk(a.value.toCharArray())
        // Both fields are cleared only after onOk returns.
        a.value = ""
        b.value = ""
    }
}
