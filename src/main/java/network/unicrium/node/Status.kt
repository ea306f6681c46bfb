/*
 * One snapshot of the node as the screen and the notification show it. Node.status holds the
 * current one, and every change is a copy of it.
 */
package network.unicrium.node

data class Status(
    val phase: Phase = Phase.STOPPED,
    val message: String = "",
    val progress: Float? = null,
    val peers: Int? = null,
    val lastStart: Long? = null,
    val log: List<String> = emptyList(),
    val lastCrash: String? = null,
    val crash: String? = null,
    val pubkey: String? = null,
    val keyReady: Boolean = false,
    val isValidator: Boolean = false,
    val validator: Boolean = false,
    val localHeight: Long? = null,
    val networkHeight: Long? = null,
)
