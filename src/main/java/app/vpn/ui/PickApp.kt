/*
 * Pairs a package name with its label and an optional icon bitmap.
 */
package app.vpn.ui

import androidx.compose.ui.graphics.ImageBitmap

data class PickApp(
    val pkg: String,
    val label: String,
    val icon: ImageBitmap?,
)
