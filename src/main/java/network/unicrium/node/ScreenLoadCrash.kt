package network.unicrium.node

import android.content.Context

import kotlinx.coroutines.CoroutineScope

/** Reads the last-crash report. */
fun screenLoadCrash(ctx: Context): suspend CoroutineScope.() -> Unit =
    { Node.loadCrash(ctx) }
