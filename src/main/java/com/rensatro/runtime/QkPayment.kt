/*
 * Immutable holder for a payment's order number, QR link, expiry and message.
 */
package com.rensatro.runtime

data class QkPayment(
    val orderNo: String,
    val qrUrl: String,
    val expiresInSeconds: Int,
    val paymentWay: String,
    val message: String,
    val nativeOrder: String = "",
    val nativePayload: String = ""
)
