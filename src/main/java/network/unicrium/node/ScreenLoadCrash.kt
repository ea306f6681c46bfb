package network.unicrium.node

import android.content.Context

import kotlinx.coroutines.CoroutineScope

/** Reads the last-crash report. */
private fun screenLoadCrash(ctx: Context): suspend CoroutineScope.() -> Unit =
    { Node.loadCrash(ctx) }
