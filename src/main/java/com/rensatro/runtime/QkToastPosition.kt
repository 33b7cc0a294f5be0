/*
 * Three placements a toast can use: top, center or bottom.
 */
package com.rensatro.runtime

enum class QkToastPosition { TOP, CENTER, BOTTOM }
