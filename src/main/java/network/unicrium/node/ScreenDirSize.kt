package network.unicrium.node

import android.content.Context

import kotlinx.coroutines.CoroutineScope

/** Computes the data directory size. */
fun screenDirSize(ctx: Context): suspend CoroutineScope.() -> Long =
    { Node.dirSize(Node.dataDir(ctx)) }
