/*
 * Stores the typed organisation as is; a blank one later shows as "-" in the draft.
 */
package network.unicrium.node

import androidx.compose.runtime.MutableState

/** Updates the organisation in the application section state. */
class ApplySectionOrgInput(
    private val org: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        org.value = it
    }
}
