/*
 * Maps a Status to a copy with validator set to true and every other field kept.
 */
package network.unicrium.node

object SetValidatorStatusTrue : (Status) -> Status {
    override fun invoke(it: Status): Status {
        return it.copy(validator = true)
    }
}
