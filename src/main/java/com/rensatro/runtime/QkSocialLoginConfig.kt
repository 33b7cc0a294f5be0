/*
 * Enable flags, app IDs and redirect URIs for WeChat and QQ login.
 */
package com.rensatro.runtime

data class QkSocialLoginConfig(
    val wechatEnabled: Boolean,
    val qqEnabled: Boolean,
    val wechatAppId: String,
    val qqAppId: String,
    val wechatRedirectUri: String,
    val qqRedirectUri: String
)
