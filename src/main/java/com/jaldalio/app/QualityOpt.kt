/*
 * Describes one selectable quality choice: identifier, subtitle text and icon.
 */
package com.jaldalio.app

import androidx.compose.ui.graphics.vector.ImageVector

data class QualityOpt(val id: String, val subtitle: String, val icon: ImageVector)
