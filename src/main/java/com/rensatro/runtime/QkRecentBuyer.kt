/*
 * Immutable holder of a buyer's identity and one purchase's goods, amount and time.
 */
package com.rensatro.runtime

data class QkRecentBuyer(
    val userId: String,
    val nickname: String,
    val account: String,
    val avatar: String,
    val goodsName: String,
    val amount: String,
    val paidAt: String
)
