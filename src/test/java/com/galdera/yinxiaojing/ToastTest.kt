/*
 * Checks that QkRuntime.showToast shows the given text and places the toast by the brand's
 * toastPosition. The runtime is re-initialized with copies of the launched brand to cover TOP and
 * CENTER.
 */
package com.galdera.yinxiaojing

import android.view.Gravity
import com.rensatro.runtime.QkRuntime
import com.rensatro.runtime.QkToastPosition
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToastTest {
    @get:Rule val app = AppRule()

    @Test fun toastShowsTheMessageAtTheBrandsPosition() {
        val main = app.launch().get()
        val brand = QkRuntime.currentBrand()
        QkRuntime.showToast(main, "已保存")
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        // The launched brand places the toast at the bottom, centred across.
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, ShadowToast.getLatestToast().gravity)
        QkRuntime.initialize(main, brand.copy(toastPosition = QkToastPosition.TOP))
        QkRuntime.showToast(main, "顶部")
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, ShadowToast.getLatestToast().gravity)
        // Each copy starts from the original brand, so only toastPosition differs between the
        // cases, and CENTER centres on both axes.
        QkRuntime.initialize(main, brand.copy(toastPosition = QkToastPosition.CENTER))
        QkRuntime.showToast(main, "居中")
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().gravity)
        assertEquals("居中", ShadowToast.getTextOfLatestToast())
    }
}
