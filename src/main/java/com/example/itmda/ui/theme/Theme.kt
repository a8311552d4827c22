/*
 * Defines a fixed light and a fixed dark colour scheme, and a wrapper that hands one of them to
 * MaterialTheme according to a flag. No dynamic colour is used, so the palette is always one of
 * these two.
 */
package com.example.itmda.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Only a few colours are set; the rest come from the material3 defaults of each scheme.
private val LightColors = lightColorScheme(
    primary = Color(0xFF3F51B5),
    onPrimary = Color.White,
    secondary = Color(0xFF00897B),
    onSecondary = Color.White,
    background = Color(0xFFFAFAFC),
    onBackground = Color(0xFF1B1B1F),
    surface = Color(0xFFFAFAFC),
    onSurface = Color(0xFF1B1B1F)
)

/**
 * The dark scheme sets the same eight roles as the light one, so the themes differ only in these
 * values and in each scheme's defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFB8C3FF),
    onPrimary = Color(0xFF0F1C6B),
    secondary = Color(0xFF80CBC4),
    onSecondary = Color(0xFF00332E),
    background = Color(0xFF121316),
    onBackground = Color(0xFFE4E1E6),
    surface = Color(0xFF121316),
    onSurface = Color(0xFFE4E1E6)
)

/**
 * Wraps [content] in a MaterialTheme whose colours follow [darkTheme].
 */
@Composable
fun ITMDATheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Only colours are passed, so typography and shapes are the material3 defaults.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}
