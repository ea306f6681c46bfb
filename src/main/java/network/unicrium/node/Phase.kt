/*
 * Stages a node run can report, including waiting and error.
 */
package network.unicrium.node

enum class Phase {
    STOPPED, PREPARING, DOWNLOADING, VERIFYING, STARTING, SYNCING, SYNCED, WAITING, ERROR,
}
