/*
 * The two looks of the runtime's pages: dark or light.
 */
package com.rensatro.runtime

enum class QkUiThemeMode { DARK, LIGHT }
