/*
 * Stores the typed email untrimmed; ValueOrDash trims it only when the draft text is built.
 */
package network.unicrium.node

import androidx.compose.runtime.MutableState

/** Updates the email in the application section state. */
class ApplySectionEmailInput(
    private val email: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        email.value = it
    }
}
