package dev.obriria.window.tao.ffi

import natives.NativeLibraryLoader

internal object PopupNativeBridgeWindows {
    private val libraryLoaded: Boolean =
        NativeLibraryLoader.load("nucleus_tao_windows_popup", PopupNativeBridgeWindows::class.java)

    /**
     * Returns the panel handle that every other function here takes as its first argument, or 0.
     */
    @JvmStatic external fun nativeCreatePanel(parentLayer: Long, x: Int, y: Int, width: Int, height: Int): Long

    /**
     * The visible frame in window pixels, then the content's offset and size inside it.
     */
    @JvmStatic external fun nativeSetFrameInWindow(
        panel: Long,
        visibleX: Int,
        visibleY: Int,
        visibleW: Int,
        visibleH: Int,
        contentX: Int,
        contentY: Int,
        contentW: Int,
        contentH: Int,
    )

    @JvmStatic external fun nativeRelease(panel: Long)
    @JvmStatic external fun nativeSetFocusable(panel: Long, focusable: Boolean)
    @JvmStatic external fun nativeSetEventCallback(panel: Long, callback: EventCallback?)
    @JvmStatic external fun nativeInstallOutsideClickMonitor(panel: Long, callback: OutsideClickListener?)
    @JvmStatic external fun nativeUninstallOutsideClickMonitor(panel: Long)
    @JvmStatic external fun nativeMakeCurrent(panel: Long): Boolean
    @JvmStatic external fun nativeSwapBuffers(panel: Long)

    interface EventCallback
    interface OutsideClickListener
}
