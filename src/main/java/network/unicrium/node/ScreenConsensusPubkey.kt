package network.unicrium.node

import android.content.Context

import kotlinx.coroutines.CoroutineScope

/** Reads the consensus public key. */
fun screenConsensusPubkey(ctx: Context): suspend CoroutineScope.() -> String? =
    { Node.consensusPubkey(ctx) }
