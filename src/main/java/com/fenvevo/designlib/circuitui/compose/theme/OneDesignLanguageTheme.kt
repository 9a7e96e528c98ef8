package com.fenvevo.designlib.circuitui.compose.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Color(0xFF3063E9),
    onPrimary = Color.White,
    surfaceVariant = Color(0xFFE6E9EE),
    background = Color.White,
    surface = Color.White,
    onSurface = Color(0xFF0F131A),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF7FA1F7),
    onPrimary = Color(0xFF0F131A),
    surfaceVariant = Color(0xFF343A45),
    background = Color(0xFF0F131A),
    surface = Color(0xFF0F131A),
    onSurface = Color(0xFFF2F4F7),
)

/**
 * The design-system theme: the light or dark colour scheme that [CircuitUi.Colors] and Material
 * components read, with text drawn in the scheme's onSurface colour unless a colour is given.
 */
@Composable
fun OneDesignLanguageTheme(content: @Composable () -> Unit) {
    val colors = if (isSystemInDarkTheme()) DarkColors else LightColors
    MaterialTheme(colorScheme = colors) {
        CompositionLocalProvider(LocalContentColor provides colors.onSurface, content = content)
    }
}
