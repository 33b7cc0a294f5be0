/*
 * Immutable holder of one recharge order's number, goods, payment method, amount and time.
 */
package com.rensatro.runtime

data class QkRechargeRecord(
    val orderNo: String,
    val goodsName: String,
    val paymentMethod: String,
    val amount: String,
    val createdAt: String
)
