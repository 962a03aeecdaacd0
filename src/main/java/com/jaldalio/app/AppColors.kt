package com.jaldalio.app

import androidx.compose.ui.graphics.Color

/**
 * Theme colour set; [isDark] marks the dark variant.
 */
data class AppColors(
    val bg: Color,
    val surface2: Color,
    val cardBg: Color,
    val navBg: Color,
    val stroke: Color,
    val accent: Color,
    val accentDim: Color,
    val textMain: Color,
    val muted: Color,
    val green: Color,
    val red: Color,
    val isDark: Boolean,
)
