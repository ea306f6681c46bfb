/*
 * Stores the staking wallet with surrounding whitespace removed on every edit, so " abc " is saved
 * as "abc".
 */
package network.unicrium.node

import androidx.compose.runtime.MutableState

/** Updates the staking wallet in the application section state, trimmed. */
class ApplySectionWalletInput(
    private val wallet: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        wallet.value = it.trim()
    }
}
