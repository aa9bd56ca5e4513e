package almeLin

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Logger

/**
 * No controller is provided unless a window supplies one.
 */
private val PROVIDER = staticCompositionLocalOf<NativeViewOverlayController2?> { null }

/** Composition local holding the window's [NativeViewOverlayController2]; `null` by default. */
internal fun getOverlayProvider(): ProvidableCompositionLocal<NativeViewOverlayController2?> = PROVIDER

/** Reported when the overlay can't be created; logs a warning once. */
fun reportUnavailable() = warnUnavailable()

/**
 * Shared by all controllers, so the warning appears at most once per process.
 */
private val warned = AtomicBoolean(false)
private val LOGGER: Logger = Logger.getLogger("dev.obriria.window.tao.nativeView")
private fun warnUnavailable() {
    // compareAndSet lets only the first caller log, even when several threads call at once.
    if (!warned.compareAndSet(false, true)) return
    LOGGER.warning(
        "Compose overlay unavailable: the DirectComposition overlay chain could not be created " +
            "on this system. The embedded native view still works; the overlay `content` slot " +
            "is ignored."
    )
}
