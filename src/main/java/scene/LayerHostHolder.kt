package scene

import Z.aU_2
import Z.x

object LayerHostHolder {
    /**
     * The default is null, so readers must handle the absence of a host.
     */
    private val holder = x.a<LayerHost?> { null }
    val current: aU_2<LayerHost?> get() = holder
}
