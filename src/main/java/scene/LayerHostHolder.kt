/*
 * Holds a static composition local for the current LayerHost, which is null unless provided.
 */
package scene

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

object LayerHostHolder {
    private val holder = staticCompositionLocalOf<LayerHost?> { null }
    val current: ProvidableCompositionLocal<LayerHost?> get() = holder
}
