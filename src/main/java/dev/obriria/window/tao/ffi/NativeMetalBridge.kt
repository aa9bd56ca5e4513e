/*
 * Binds Kotlin calls to the nucleus_tao_metal library, which is loaded when the object first
 * initializes. The resize, present, detach and pointer queries take a Long handle, and
 * nativeAttachOverlay returns a Long for a given NSView pointer.
 */
package dev.obriria.window.tao.ffi

import kotlinx.coroutines.flow.MutableStateFlow
import natives.NativeLibraryLoader
import java.util.concurrent.ConcurrentHashMap

internal object NativeMetalBridge {
    private val libraryLoaded: Boolean = NativeLibraryLoader.load("nucleus_tao_metal", NativeMetalBridge::class.java)

    /**
     * This runs after libraryLoaded is assigned, because initializers execute in declaration
     * order. If loading failed, no hook is added, so nativeShutdown is never called without the
     * library.
     */
    init {
        if (libraryLoaded) {
            Runtime.getRuntime().addShutdownHook(Thread({ onShutdown() }, "nucleus-tao-metal-shutdown"))
        }
    }

    private val scaleStates = ConcurrentHashMap<Long, MutableStateFlow<Float>>()
    private val defaultScale: MutableStateFlow<Float> = MutableStateFlow(0.0f)
    private val resizeCallbacks = ConcurrentHashMap<Long, (Int, Int) -> Unit>()

    private fun onShutdown() = nativeShutdown()

    @JvmStatic external fun nativeResize(handle: Long, widthPx: Int, heightPx: Int, scale: Float)
    @JvmStatic external fun nativePresent(handle: Long, drawablePtr: Long)
    @JvmStatic external fun nativeDetach(handle: Long)
    @JvmStatic external fun nativeAttachOverlay(nsViewPtr: Long): Long
    @JvmStatic external fun nativeDevicePtr(handle: Long): Long
    @JvmStatic external fun nativeQueuePtr(handle: Long): Long
    @JvmStatic private external fun nativeShutdown()
}
