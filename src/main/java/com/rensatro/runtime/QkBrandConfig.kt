/*
 * Holds one immutable set of branding, credential and UI-style settings for the runtime. Because
 * it is a data class, it has value equality and copy(), so a variant is made by copying with
 * changed fields instead of mutating. Eight fields have no default and must always be given:
 * productName, productVersion, verifyDomain, appId, appKey, rc4Key and both colors.
 */
package com.rensatro.runtime

/**
 * fileDescription has a default but sits between required parameters, so a positional call must
 * still pass it to reach verifyDomain, while named arguments can skip it.
 */
data class QkBrandConfig @JvmOverloads constructor(
    val productName: String,
    val productVersion: String,
    val fileDescription: String = "",
    val verifyDomain: String,
    val appId: String,
    val appKey: String,
    val rc4Key: String,
    val primaryColor: Int,
    val secondaryColor: Int,
    val radiusCard: Int = 10,
    val radiusButton: Int = 27,
    val radiusInput: Int = 10,
    val radiusSm: Int = 6,
    val loginStyle: Int = 1,
    val rechargeStyle: Int = 1,
    val pointsRechargeStyle: Int = 1,
    val pointsRechargePresets: String = "",
    val toastStyle: Int = 1,
    val confirmStyle: Int = 1,
    val aboutStyle: Int = 1,
    val updateStyle: Int = 1,
    val accountStyle: Int = 1,
    val feedbackStyle: Int = 1,
    val toolsStyle: Int = 1,
    val autoUpdate: Boolean = true,
    val updateChannel: Int = 1,
    val toastHostStyle: Int = 0,
    val toastDefaultType: QkNoticeType = QkNoticeType.INFO,
    val confirmHostStyle: Int = 0,
    val toastPosition: QkToastPosition = QkToastPosition.BOTTOM,
    val toastTone: QkToastTone = QkToastTone.FOLLOW,
    /** 微信 AppID */
    val wechatAppId: String? = null,
    /** QQ Tencent AppId */
    val qqAppId: String? = null,
    /** 纯色背景色 #RRGGBB */
    val flatBackgroundHex: String = "",
    val uiTheme: QkUiThemeMode = QkUiThemeMode.DARK,
)
