/*
 * Builds the Material 3 theme by picking a color scheme, then wrapping content in MaterialTheme
 * with the shared Typography. Both fallback schemes keep the same dark background and surface with
 * white text. They differ only in their primary, secondary and tertiary accents.
 */
package com.midaren.chat.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80,
    background = Color(0xFF090D16),
    onBackground = Color.White,
    surface = Color(0xFF090D16),
    onSurface = Color.White
)

private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40,
    background = Color(0xFF090D16), // Dark background also in light mode
    onBackground = Color.White,
    surface = Color(0xFF090D16),
    onSurface = Color.White
)

@Composable
fun Momy24Theme(
    darkTheme: Boolean = isSystemInDarkTheme(), // Use default system behavior
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme: ColorScheme = when {
        // Dynamic wallpaper-based colors need Android 12 (API 31, S); on older devices, or when
        // dynamicColor is false, the fixed schemes are used. For example, API 30 with darkTheme
        // true yields DarkColorScheme.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
