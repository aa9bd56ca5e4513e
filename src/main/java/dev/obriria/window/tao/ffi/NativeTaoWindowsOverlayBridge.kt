package dev.obriria.window.tao.ffi

import natives.NativeLibraryLoader

internal object NativeTaoWindowsOverlayBridge {
    private val libraryLoaded: Boolean =
        NativeLibraryLoader.load("nucleus_tao_windows_native_view", NativeTaoWindowsOverlayBridge::class.java)

    /**
     * Returns the overlay handle that the other functions here take, or 0 when it can't be created.
     */
    @JvmStatic external fun nativeCreateOverlay(parentHwnd: Long): Long
    @JvmStatic external fun nativeSetOverlayFrame(overlay: Long, xPx: Int, yPx: Int, widthPx: Int, heightPx: Int)
    @JvmStatic external fun nativeSetOverlayCallback(overlay: Long, callback: OverlayCallback?)
    @JvmStatic external fun nativeSetCursor(overlay: Long, cursorId: Int)
    /** False when the overlay's GL context can't be made current. */
    @JvmStatic external fun nativeMakeCurrent(overlay: Long): Boolean
    @JvmStatic external fun nativeSwapBuffers(overlay: Long)
    @JvmStatic external fun nativeReleaseOverlay(overlay: Long)

    interface OverlayCallback
}
