/*
 * Declares JNI calls into nucleus_tao_macos_popup for a panel created over a parent NSView at a
 * pixel rectangle. The Long that nativeCreatePanel returns identifies the panel in every later
 * frame, focus, content-view, callback, monitor and release call.
 */
package dev.obriria.window.tao.ffi

import natives.NativeLibraryLoader

internal object PopupNativeBridge {
    private val libraryLoaded: Boolean = NativeLibraryLoader.load("nucleus_tao_macos_popup", PopupNativeBridge::class.java)

    @JvmStatic external fun nativeCreatePanel(
        parentNsView: Long,
        xPx: Int,
        yPx: Int,
        widthPx: Int,
        heightPx: Int,
    ): Long

    @JvmStatic external fun nativeSetFrameInWindow(
        panel: Long,
        xPx: Int,
        yPx: Int,
        widthPx: Int,
        heightPx: Int,
    )

    @JvmStatic external fun nativeRelease(panel: Long)
    @JvmStatic external fun nativeContentNsView(panel: Long): Long
    @JvmStatic external fun nativeSetFocusable(panel: Long, focusable: Boolean)
    @JvmStatic external fun nativeSetEventCallback(panel: Long, callback: EventCallback?)
    @JvmStatic external fun nativeInstallOutsideClickMonitor(panel: Long, callback: OutsideClickCallback?)
    @JvmStatic external fun nativeUninstallOutsideClickMonitor(panel: Long)

    /**
     * EventCallback and OutsideClickCallback have no members and only type the objects given to
     * the two callback-taking calls, both of which accept null.
     */
    interface EventCallback
    interface OutsideClickCallback
}
