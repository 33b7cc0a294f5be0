/*
 * Enabled from construction, it consumes back presses while registered with a dispatcher.
 */
package com.rensatro.runtime

import androidx.activity.OnBackPressedCallback

internal class QkLoginActivityBackCallback : OnBackPressedCallback(true) {
    // 拦截返回键,不做任何处理
    override fun handleOnBackPressed() {
    }
}
