/*
 * The colors of one theme mode that every runtime page builds from, as QkUiTheme.palette() returns
 * them.
 */
package com.rensatro.runtime

data class QkUiPalette(
    val mode: QkUiThemeMode,
    val primary: Int,
    val secondary: Int,
    val primarySoft: Int,
    val background: Int,
    val flatBackground: Int,
    val surface: Int,
    val surface2: Int,
    val outline: Int,
    val textPrimary: Int,
    val textSecondary: Int,
    val textMuted: Int,
    val danger: Int,
)
