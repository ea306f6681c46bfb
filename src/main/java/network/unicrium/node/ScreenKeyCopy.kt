/*
 * Status transform that returns a copy with pubkey replaced by the captured key, even when that
 * key is null.
 */
package network.unicrium.node

/** Copies the freshly loaded consensus key into the status snapshot. */
class ScreenKeyCopy(
    private val key: String?,
) : (Status) -> Status {
    override fun invoke(it: Status): Status =
        it.copy(pubkey = key)
}
