/*
 * Robolectric tests for the UI theme. One clicks the header's theme control twice and checks the
 * recreated screen, the icon, a freshly built page and the emitted theme events. The other
 * re-initializes the runtime with changed brands and reads palette().
 */
package com.galdera.yinxiaojing

import android.content.Intent
import android.graphics.Color
import android.widget.ImageView
import com.rensatro.runtime.QkRuntime
import com.rensatro.runtime.QkRuntimeEvent
import com.rensatro.runtime.QkUiTheme
import com.rensatro.runtime.QkUiThemeMode
import com.rensatro.runtime.QkWebPageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @get:Rule val app = AppRule()

    @Test fun headerThemeControlFlipsDarkAndLightAndRecreatesTheScreen() {
        app.launch()
        // Each call builds a new activity, so a page built after a click shows whether the chosen
        // mode outlives the screen it was chosen on.
        fun page() = Robolectric.buildActivity(QkWebPageActivity::class.java, Intent().putExtra(QkWebPageActivity.EXTRA_TITLE, "说明")).setup()
        var controller = page()
        val events = mutableListOf<QkUiThemeMode>()
        // Only changes made after this point are recorded, and the two clicks must give exactly
        // LIGHT, then DARK.
        QkRuntime.addListener { if (it is QkRuntimeEvent.UiThemeChanged) events += it.mode }
        fun icon() = shadowOf((controller.get().viewDescribed("切换主题") as ImageView).drawable).createdFromResId
        // The first screen shows the sun, and the first click emits LIGHT and shows the moon, so
        // here the sun goes with dark mode.
        assertEquals(com.rensatro.runtime.R.drawable.ic_sun, icon())
        // Robolectric's recreate needs the new window laid out at once, as frames come unpaused.
        ShadowChoreographer.setPaused(false)
        val first = controller.get()
        first.viewDescribed("切换主题").performClick()
        idle()
        // The click recreated the activity, so the controller now holds a new instance and icon()
        // reads the new screen.
        assertNotEquals(first, controller.get())
        assertEquals(com.rensatro.runtime.R.drawable.ic_moon, icon())
        controller = page()
        assertEquals(com.rensatro.runtime.R.drawable.ic_moon, icon())
        controller.get().viewDescribed("切换主题").performClick()
        idle()
        assertEquals(com.rensatro.runtime.R.drawable.ic_sun, icon())
        assertEquals(listOf(QkUiThemeMode.LIGHT, QkUiThemeMode.DARK), events)
    }

    @Test fun paletteTakesTheBrandColorsAndTheFlatBackground() {
        QkRuntime.initialize(app.context, QkRuntime.run { app.launch(); currentBrand() }.copy(primaryColor = Color.RED, secondaryColor = Color.BLUE))
        val dark = QkUiTheme.palette()
        assertEquals(Color.RED, dark.primary)
        assertEquals(Color.BLUE, dark.secondary)
        assertEquals(dark.background, dark.flatBackground)
        // This copy starts from the red and blue brand just set and also switches the mode to
        // LIGHT.
        QkRuntime.initialize(app.context, QkRuntime.currentBrand().copy(flatBackgroundHex = "#123456", uiTheme = QkUiThemeMode.LIGHT))
        val light = QkUiTheme.palette()
        assertEquals(Color.parseColor("#123456"), light.flatBackground)
        assertEquals(QkUiThemeMode.LIGHT, light.mode)
        assertNotEquals(dark.textPrimary, light.textPrimary)
    }
}
