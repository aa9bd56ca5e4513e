/*
 * Sealed handle over a native window in which every operation defaults to a no-op. Each nested
 * subinterface adds one raw Long handle for Windows, macOS or GTK.
 */
package galridor

sealed interface NativeWindowHandle {
    fun resize(widthPx: Int, heightPx: Int) {}
    fun setBounds(xPx: Int, yPx: Int, widthPx: Int, heightPx: Int) {}

    fun clearFocus() {}
    fun setCornerRadius(radiusPx: Float) {}
    fun dispose() {}

    interface WindowsHandle : NativeWindowHandle {
        val hwndHandle: Long
    }

    interface MacHandle : NativeWindowHandle {
        val nsViewHandle: Long
    }

    interface GtkHandle : NativeWindowHandle {
        val gtkWidgetHandle: Long
    }
}
