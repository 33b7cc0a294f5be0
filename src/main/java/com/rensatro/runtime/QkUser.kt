/*
 * Holds one user's profile as display-ready strings, together with the access token and that
 * user's recharge and points record lists, in a single immutable value.
 */
package com.rensatro.runtime

/**
 * Only the first seven fields are required. The rest fall back to placeholder text, false, empty
 * strings or empty lists. Equality and copy() cover both record lists as well.
 */
data class QkUser(
    /** 用户 ID */
    val userId: String,
    /** 账号 */
    val account: String,
    /** 显示昵称 */
    val nickname: String,
    /** 会员等级描述字符串 */
    val memberLevel: String,
    /** 到期时间显示串 */
    val expiresAt: String,
    /** 积分数字串 */
    val points: String,
    /** AccessToken */
    val token: String,
    /** 注册时间 */
    val registeredAt: String = "--",
    /** 所属代理 */
    val agent: String = "官方直营",
    /** 是否已过期 */
    val expired: Boolean = false,
    /** 邮箱 */
    val email: String = "",
    /** 微信号 */
    val wechat: String = "",
    /** QQ 号 */
    val qq: String = "",
    /** 会员颜色 */
    val memberColor: String = "",
    /** 头像信息字符串 */
    val avatar: String = "",
    // ── 子数据列表 ───────────────────────────────────────────────────────
    val rechargeRecords: List<QkRechargeRecord> = emptyList(),
    val pointsRecords: List<QkPointsRecord> = emptyList(),
)
