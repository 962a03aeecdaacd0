/*
 * Describes one selectable theme choice: identifier, display label and icon.
 */
package com.jaldalio.app

import androidx.compose.ui.graphics.vector.ImageVector

data class ThemeOpt(val id: String, val label: String, val icon: ImageVector)
