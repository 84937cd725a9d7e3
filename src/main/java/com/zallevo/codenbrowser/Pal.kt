/*
 * Fixed ARGB colours the screen uses for accents, menu text, main text and dimmed text.
 */
package com.zallevo.codenbrowser

import androidx.compose.ui.graphics.Color

/** The app's colours, each readable on the dark app_bg. */
object Pal {
    val gold = Color(0xFFC9A227)
    val goldHi = Color(0xFFFFD966)
    val textMain = Color(0xFFECECEC)
    val textDim = Color(0xFF9A9EA6)
}
