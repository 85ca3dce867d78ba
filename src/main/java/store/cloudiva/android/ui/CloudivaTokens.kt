/*
 * Defines the app's shared Compose color palette and two gradient brushes built from it, so every
 * screen draws from one set of values.
 */
package store.cloudiva.android.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object CloudivaTokens {
    /**
     * Each value is packed ARGB with a leading FF alpha byte, so every color is fully opaque.
     */
    val bg = Color(0xFFFBF7F0)
    val soft = Color(0xFFF4EEE2)
    val ink = Color(0xFF241C33)
    val blue = Color(0xFF0EA5E9)
    val purple = Color(0xFF8B5CF6)
    val pink = Color(0xFFEC4899)
    val orange = Color(0xFFF97316)
    val muted = Color(0xFF6B6478)
    val border = Color(0xFFE8DFCE)
    val cardBg = Color(0xFFFFFFFF)
    val danger = Color(0xFFEF4444)
    /**
     * Spreads the four brand colors evenly from left to right, in list order.
     */
    val brandGradient = Brush.horizontalGradient(
        listOf(blue, purple, pink, orange)
    )
    /**
     * Blends purple at the top into pink at the bottom.
     */
    val accentGradient = Brush.verticalGradient(
        listOf(purple, pink)
    )
}
