package com.soltanex.neon

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import app.vpn.ui.AppColors
import app.vpn.ui.MultiLambda

/** MaterialTheme over the app colours the sheets read; text without its own colour is light. */
@Composable
fun VpnTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = AppColors.Primary,
            onPrimary = AppColors.textPrimary,
            secondary = AppColors.Secondary,
            tertiary = AppColors.Tertiary,
            background = AppColors.Background,
            onBackground = AppColors.textPrimary,
            surface = AppColors.surface,
            surfaceContainer = AppColors.surface,
            onSurface = AppColors.textPrimary,
            onSurfaceVariant = AppColors.textSecondary,
        ),
    ) { CompositionLocalProvider(LocalContentColor provides AppColors.textPrimary, content = content) }
}

/** The user's font scale, read again when the configuration changes. */
@Composable
fun rememberNeonRuntimeUiScale(): Float = LocalConfiguration.current.fontScale

/** Whether image links in profile texts may be loaded; NeonActivity turns it on. */
val ProfileTextImageUrlLoadingEnabled = compositionLocalOf { false }

/** The full-screen background: MultiLambda's base colour with its three glows. */
@Composable
fun BackgroundLayer() {
    val draw = remember { MultiLambda(10) }
    Canvas(Modifier.fillMaxSize()) { draw(this) }
}
