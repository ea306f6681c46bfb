/*
 * Checkbox callback that writes the reported checked state straight into the KYC flag instead of
 * flipping it.
 */
package network.unicrium.node

import androidx.compose.runtime.MutableState

/** Sets the KYC consent checkbox in the application section state. */
class ApplySectionKycInput(
    private val kyc: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        kyc.value = isChecked
    }
}
