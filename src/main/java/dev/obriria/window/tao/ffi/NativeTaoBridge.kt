/*
 * Declares JNI calls into nucleus_tao, which is loaded when the object initializes. isLoaded
 * reports the result of that load, and the two lookups map a handle to an NSView or HWND value.
 */
package dev.obriria.window.tao.ffi

import natives.NativeLibraryLoader

internal object NativeTaoBridge {
    private val libraryLoaded: Boolean = NativeLibraryLoader.load("nucleus_tao", NativeTaoBridge::class.java)
    fun isLoaded(): Boolean = libraryLoaded
    @JvmStatic external fun nativeWake()
    @JvmStatic external fun nativeNsViewHandle(handle: Long): Long
    @JvmStatic external fun nativeHwndHandle(handle: Long): Long
}
