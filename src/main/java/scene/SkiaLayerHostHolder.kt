package scene

import Z.aU_2
import Z.x

object SkiaLayerHostHolder {
    /**
     * The default is null, so readers must handle the absence of a host.
     */
    private val holder = x.a<SkiaLayerHost?> { null }
    val current: aU_2<SkiaLayerHost?> get() = holder
}
