/*
 * Declares a host contract for Skia-drawn layers. It carries the same window data as LayerHost
 * plus a shared DirectContext and an explicit present step. It also offers keyed hooks for
 * binding, frames, resizing, scheduling, begin and end framing, key filters and release. By
 * default contentSize equals size.
 */
package scene

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.IntOffset
import kotlin.coroutines.CoroutineContext
import org.jetbrains.skia.DirectContext

interface SkiaLayerHost {
    fun parentHandle(): Long
    fun density(): Float
    fun size(): Long
    fun contentSize(): Long = size()
    fun coroutineContext(): CoroutineContext
    /**
     * Defaults to IntOffset.Zero unless a host overrides it.
     */
    fun originOffset(): Long = IntOffset.Zero.packedValue

    fun directContext(): DirectContext

    fun invalidate()
    fun present()
    /**
     * The key identifies the registration, so unregister, detach and release can refer to it
     * later.
     */
    fun bindRenderer(key: Any, block: () -> Unit)
    fun unregister(key: Any)
    fun onFrame(key: Any, block: () -> Unit)
    fun detach(key: Any)
    fun onResize(key: Any, block: () -> Unit)
    fun scheduleFrame(key: Any, block: () -> Unit)
    fun beginFrame(key: Any)
    fun endFrame(key: Any)
    fun addFilter(key: Any, filter: (KeyEvent) -> Boolean)
    fun release(key: Any)
}
