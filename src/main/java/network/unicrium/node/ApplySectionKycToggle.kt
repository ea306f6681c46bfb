/*
 * Click handler that flips the KYC flag, so each call reverses the previous state.
 */
package network.unicrium.node

import androidx.compose.runtime.MutableState

/** Toggles the KYC consent checkbox from its current value. */
class ApplySectionKycToggle(
    private val kyc: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        kyc.value = !kyc.value
    }
}
