package store.cloudiva.android.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object CloudivaTokens {
    /**
     * ARGB literals; the leading FF keeps every token fully opaque.
     */
    val Bg = Color(0xFFFBF7F0)
    val Soft = Color(0xFFF4EEE2)
    val Ink = Color(0xFF241C33)
    val Blue = Color(0xFF0EA5E9)
    val Purple = Color(0xFF8B5CF6)
    val Pink = Color(0xFFEC4899)
    val Orange = Color(0xFFF97316)
    val Muted = Color(0xFF6B6478)
    val Border = Color(0xFFE8DFCE)
    val CardBg = Color(0xFFFFFFFF)
    /**
     * Stops spread evenly from left to right, so Blue starts and Orange ends.
     */
    val BrandGradient = Brush.horizontalGradient(
        listOf(Blue, Purple, Pink, Orange)
    )
    val AccentGradient = Brush.verticalGradient(
        listOf(Purple, Pink)
    )
}
