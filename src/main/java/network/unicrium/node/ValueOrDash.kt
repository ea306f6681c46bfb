package network.unicrium.node

/** "-" for a blank field, otherwise trimmed. */
internal val ValueOrDash = { s: String -> s.trim().ifEmpty { "-" } }
