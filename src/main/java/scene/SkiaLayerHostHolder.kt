/*
 * Holds a static composition local for the current SkiaLayerHost, which is null unless provided.
 */
package scene

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

object SkiaLayerHostHolder {
    private val holder = staticCompositionLocalOf<SkiaLayerHost?> { null }
    val current: ProvidableCompositionLocal<SkiaLayerHost?> get() = holder
}
