package render

import runtime.CompositionContext
import platform.FrameClockFactory
import scene.Paintable
import scene.PopupLayer
import metrics.Density
import metrics.GlContext

class PaintDelegate(
    override val owner: FrameClockFactory,
    private val painter: (Density, GlContext, Boolean, CompositionContext) -> PopupLayer,
) : Paintable {
    /**
     * Forwards every argument unchanged, so the returned layer and any side effects come entirely
     * from painter.
     */
    override fun paint(
        density: Density,
        glContext: GlContext,
        flag: Boolean,
        compositionContext: CompositionContext,
    ): PopupLayer {
        return painter(density, glContext, flag, compositionContext)
    }
}
