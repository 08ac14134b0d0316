package net.torsaria.mobile

// Prefers the cause's message unless it is only a remote stack trace.
fun Throwable.reason(): String? =
    cause?.message?.takeIf {
        // Trimming lets the marker match even after leading whitespace.
        !it.trim().startsWith("Remote stack trace")
    } ?: message
