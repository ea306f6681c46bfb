/*
 * Stores the typed reason untrimmed; the share action trims it and prints "-" if it is blank.
 */
package network.unicrium.node

import androidx.compose.runtime.MutableState

/** Updates the "why validate" text in the application section state. */
class ApplySectionWhyInput(
    private val why: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        why.value = it
    }
}
