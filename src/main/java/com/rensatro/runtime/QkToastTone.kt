/*
 * Three tone choices for a toast: FOLLOW, or fixed LIGHT or DARK.
 */
package com.rensatro.runtime

enum class QkToastTone { FOLLOW, LIGHT, DARK }
