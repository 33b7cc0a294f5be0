package com.rensatro.runtime

/** ini status: initialized flag, message and the raw JSON payload */
data class QkIniStatus(
    val initialized: Boolean,
    val message: String,
    val rawJson: String,
)
