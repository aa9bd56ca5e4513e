package render

/** A rendering target that an overlay hands to its content through [LocalRenderTarget]. */
interface RenderTarget
