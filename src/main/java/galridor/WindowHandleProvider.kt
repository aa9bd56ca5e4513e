/*
 * Each read of platformHandle checks the current OS and asks NativeTaoBridge for an HWND on
 * Windows or an NSView on macOS. Other systems get 0.
 */
package galridor

import dev.obriria.window.tao.ffi.NativeTaoBridge
import natives.OperatingSystem

class WindowHandleProvider(private val handle: Long) {

    val platformHandle: Long
        get() = when (OperatingSystem.current()) {
            OperatingSystem.WINDOWS -> NativeTaoBridge.nativeHwndHandle(handle)
            OperatingSystem.MACOS -> NativeTaoBridge.nativeNsViewHandle(handle)
            else -> 0
        }
}
