/*
 * Maps a Status to a copy with crash set to null and every other field kept.
 */
package network.unicrium.node

object ClearCrashStatus : (Status) -> Status {
    override fun invoke(it: Status): Status {
        return it.copy(crash = null)
    }
}
