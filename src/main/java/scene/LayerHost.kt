/*
 * Declares what a popup layer needs from its window: a native parent handle, density, packed sizes
 * and origin, and a coroutine context. It also covers invalidation, keyed frame binding, a lock
 * runner, key filters and a cursor state code.
 */
package scene

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.IntOffset
import kotlin.coroutines.CoroutineContext
import render.PresentTarget

interface LayerHost {
    fun parentHandle(): Long
    fun density(): Float
    /**
     * Packed Long: PopupSceneLayer reads width from the high 32 bits and height from the low 32.
     */
    fun size(): Long
    fun contentSize(): Long = size()
    fun coroutineContext(): CoroutineContext
    fun originOffset(): Long = IntOffset.Zero.packedValue

    fun invalidate()
    fun bindLayer(key: Any, block: () -> PresentTarget?)
    fun unregister(key: Any)

    fun <T> runLocked(block: () -> T): T

    fun addFilter(key: Any, filter: (KeyEvent) -> Boolean)
    fun detach(key: Any)
    fun setLayerState(state: Int)
}
