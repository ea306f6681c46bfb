/*
 * Stores the typed country as is; a blank value later appears as "-" in the draft.
 */
package network.unicrium.node

import androidx.compose.runtime.MutableState

/** Updates the country in the application section state. */
class ApplySectionCountryInput(
    private val country: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        country.value = it
    }
}
