/*
 * Declares the closed set of runtime notifications, each carrying its payload as data; because the
 * interface is sealed, a `when` over an event can be exhaustive, so adding a case forces every
 * such `when` to handle it.
 */
package com.rensatro.runtime

sealed interface QkRuntimeEvent {
    data class InitializationChanged(val status: QkIniStatus) : QkRuntimeEvent

    /**
     * The user is nullable, so listeners must handle a null value here.
     */
    data class LoginChanged(val user: QkUser?) : QkRuntimeEvent

    data class UpdateChecked(val update: QkUpdateInfo) : QkRuntimeEvent

    data class PaymentCreated(val payment: QkPayment) : QkRuntimeEvent

    data class PaymentStatus(val orderNo: String, val status: String) : QkRuntimeEvent

    data class PaymentCancelled(val orderNo: String) : QkRuntimeEvent

    /**
     * Carries no payload, so it is a single shared instance rather than a new object per event.
     */
    data object PaymentSucceeded : QkRuntimeEvent

    data class SocialLoginCompleted(
        val provider: String,
        val user: QkUser,
    ) : QkRuntimeEvent

    data class ToastRequested(
        val title: String,
        val detail: String,
        val type: QkNoticeType,
        val hostStyle: Int,
    ) : QkRuntimeEvent

    data class ConfirmRequested(
        val id: Long,
        val title: String,
        val content: String,
        val type: QkNoticeType,
        val hostStyle: Int,
    ) : QkRuntimeEvent

    data class UiThemeChanged(val mode: QkUiThemeMode) : QkRuntimeEvent

    data class Notice(val message: String) : QkRuntimeEvent
}
