/*
 * Declares JNI calls into nucleus_tao_macos_native_view. nativeCreateOverlay takes a parent NSView
 * pointer and returns a Long, which the other calls take to set the overlay's frame, callback and
 * focus query, and to release it.
 */
package dev.obriria.window.tao.ffi

import natives.NativeLibraryLoader

internal object NativeTaoMacOsNativeViewBridge {
    private val libraryLoaded: Boolean =
        NativeLibraryLoader.load("nucleus_tao_macos_native_view", NativeTaoMacOsNativeViewBridge::class.java)

    @JvmStatic external fun nativeCreateOverlay(parentNsView: Long): Long
    @JvmStatic external fun nativeSetOverlayFrame(overlayNsView: Long, xPx: Int, yPx: Int, widthPx: Int, heightPx: Int)
    @JvmStatic external fun nativeSetOverlayCallback(overlayNsView: Long, callback: OverlayCallback?)
    @JvmStatic external fun nativeReleaseOverlay(overlayNsView: Long)
    @JvmStatic external fun nativeIsFirstResponder(overlayNsView: Long): Boolean

    /**
     * Has no members and only types the object passed to nativeSetOverlayCallback, which also
     * accepts null.
     */
    interface OverlayCallback
}
