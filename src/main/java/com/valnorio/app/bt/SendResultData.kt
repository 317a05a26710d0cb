package com.valnorio.app.bt

/**
 * Outcome of a send: success flag and optional error message
 */
data class SendResultData(
    val success: Boolean,
    val error: String?
)
