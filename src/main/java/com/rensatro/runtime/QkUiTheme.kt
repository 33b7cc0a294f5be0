/*
 * Builds the palette of the current theme mode from the brand's colors, and the small drawables and
 * system bar colors the runtime pages use. The mode starts as the brand's uiTheme and is flipped by
 * QkRuntime.toggleUiTheme().
 */
package com.rensatro.runtime

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import androidx.core.view.WindowInsetsControllerCompat

object QkUiTheme {
    /** The mode chosen by a toggle; null keeps the brand's uiTheme. */
    internal var mode: QkUiThemeMode? = null

    fun palette(): QkUiPalette {
        val brand = QkRuntime.currentBrand()
        val mode = mode ?: brand.uiTheme
        val dark = mode == QkUiThemeMode.DARK
        val background = Color.parseColor(if (dark) "#0F1115" else "#F4F6FA")
        val flatHex = brand.flatBackgroundHex.trim()
        return QkUiPalette(
            mode = mode,
            primary = brand.primaryColor,
            secondary = brand.secondaryColor,
            primarySoft = soft(brand.primaryColor, if (dark) 40 else 28),
            background = background,
            flatBackground = if (flatHex.isEmpty()) background else Color.parseColor(flatHex),
            surface = Color.parseColor(if (dark) "#181B21" else "#FFFFFF"),
            surface2 = Color.parseColor(if (dark) "#20242C" else "#F0F2F6"),
            outline = Color.parseColor(if (dark) "#2E333D" else "#DDE1E8"),
            textPrimary = Color.parseColor(if (dark) "#F2F4F7" else "#1A1D23"),
            textSecondary = Color.parseColor(if (dark) "#B8BEC9" else "#4A5260"),
            textMuted = Color.parseColor(if (dark) "#7D8594" else "#8A93A3"),
            danger = Color.parseColor(if (dark) "#FF5A5F" else "#E5484D"),
        )
    }

    /** The color with its alpha replaced by alpha (0..255). */
    fun soft(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha shl 24)

    fun rounded(fill: Int, radius: Int, stroke: Int = Color.TRANSPARENT, strokeWidth: Int = 0) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = radius.toFloat()
        if (strokeWidth > 0) setStroke(strokeWidth, stroke)
    }

    fun applySystemBars(activity: Activity, palette: QkUiPalette) {
        val window = activity.window
        window.statusBarColor = palette.background
        window.navigationBarColor = palette.background
        val light = palette.mode == QkUiThemeMode.LIGHT
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = light
            isAppearanceLightNavigationBars = light
        }
    }
}
