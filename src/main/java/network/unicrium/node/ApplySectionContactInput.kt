/*
 * Stores the typed phone or Telegram contact as is; the draft trims it, or prints "-" if it is
 * blank.
 */
package network.unicrium.node

import androidx.compose.runtime.MutableState

/** Updates the contact method in the application section state. */
class ApplySectionContactInput(
    private val contact: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        contact.value = it
    }
}
