/*
 * Lazily builds one RenderTarget from a native Metal device pointer and reuses it until clear is
 * called, so later calls ignore their arguments.
 */
package render

import dev.obriria.window.tao.ffi.NativeMetalBridge
import org.jetbrains.skia.DirectContext

class DeviceContextCache {
    private var cached: RenderTarget? = null

    fun getOrCreate(
        handle: Long,
        context: DirectContext?,
        create: (Long, DirectContext) -> RenderTarget?,
    ): RenderTarget? {
        cached?.let { return it }
        val dc = context ?: return null
        if (handle == 0L) return null

        val devicePtr = NativeMetalBridge.nativeDevicePtr(handle)
        if (devicePtr == 0L) return null

        val fresh = create(devicePtr, dc)
        // A null result leaves cached null, so the next call retries create.
        cached = fresh
        return fresh
    }

    fun clear() {
        cached = null
    }
}
