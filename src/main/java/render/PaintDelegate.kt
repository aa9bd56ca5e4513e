/*
 * Adapts a plain function into a ComposeSceneContext. The scene sees platformContext as given, and
 * every layer it requests is built by layerFactory from the scene's density, layout direction,
 * focusability and composition context.
 */
package render

import androidx.compose.runtime.CompositionContext
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.scene.ComposeSceneContext
import androidx.compose.ui.scene.ComposeSceneLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

class PaintDelegate(
    override val platformContext: PlatformContext,
    private val layerFactory: (Density, LayoutDirection, Boolean, CompositionContext) -> ComposeSceneLayer,
) : ComposeSceneContext {
    /**
     * Forwards every argument unchanged, so the returned layer and any side effects come entirely
     * from layerFactory.
     */
    override fun createLayer(
        density: Density,
        layoutDirection: LayoutDirection,
        focusable: Boolean,
        compositionContext: CompositionContext,
    ): ComposeSceneLayer {
        return layerFactory(density, layoutDirection, focusable, compositionContext)
    }
}
