package render

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Defaults to null, so readers must handle a missing RenderTarget.
 */
val LocalRenderTarget: ProvidableCompositionLocal<RenderTarget?> =
    staticCompositionLocalOf { null }
