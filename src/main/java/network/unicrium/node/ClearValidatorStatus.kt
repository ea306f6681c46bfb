/*
 * Maps a Status to a copy with validator set to false and every other field kept.
 */
package network.unicrium.node

object ClearValidatorStatus : (Status) -> Status {
    override fun invoke(it: Status): Status {
        return it.copy(validator = false)
    }
}
