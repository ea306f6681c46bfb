/*
 * Maps a Status to a copy whose message is the string given at construction.
 */
package network.unicrium.node

class SetStatusMessage(private val message: String) : (Status) -> Status {
    override fun invoke(it: Status): Status {
        return it.copy(message = message)
    }
}
