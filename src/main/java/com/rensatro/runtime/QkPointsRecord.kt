/*
 * Immutable holder for one points entry: subject, amount text and creation time.
 */
package com.rensatro.runtime

data class QkPointsRecord(
    val subject: String,
    val amount: String,
    val createdAt: String
)
