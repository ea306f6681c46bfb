/*
 * Stores the typed full name untrimmed; the share action trims it when it builds the draft.
 */
package network.unicrium.node

import androidx.compose.runtime.MutableState

/** Updates the full name in the application section state. */
class ApplySectionNameInput(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        name.value = it
    }
}
