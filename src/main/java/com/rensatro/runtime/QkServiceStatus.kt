/*
 * Immutable snapshot of login state, membership and expiry, the account, and which login and
 * payment channels are enabled.
 */
package com.rensatro.runtime

data class QkServiceStatus(
    val initialized: Boolean,
    val loggedIn: Boolean,
    val member: Boolean,
    val membershipExpired: Boolean,
    val account: String,
    val wechatLoginEnabled: Boolean,
    val qqLoginEnabled: Boolean,
    val wechatPayEnabled: Boolean,
    val alipayEnabled: Boolean,
    val douyinPayEnabled: Boolean
)
