package render

import dev.obriria.window.tao.ffi.NativeMetalBridge
import org.jetbrains.skia.DirectContext
import org.jetbrains.skia.Picture

/**
 * Describes one Metal frame ready to present.
 */
class PresentTarget(
    private val attachmentHandle: Long,
    private val directContext: DirectContext,
    private val picture: Picture,
    private val clearColor: Int,
    private val present: (Long, Long) -> Unit = { handle, frameHandle ->
        NativeMetalBridge.nativePresent(handle, frameHandle)
    },
    private val isAlive: () -> Boolean = { true },
)
