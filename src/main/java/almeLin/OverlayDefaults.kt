package almeLin

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Composition local holding an [OverlayHost]; `null` by default. */
fun getDefaultProvider(): ProvidableCompositionLocal<OverlayHost?> = DEFAULT_PROVIDER

/**
 * No OverlayHost is provided unless one is supplied.
 */
private val DEFAULT_PROVIDER = staticCompositionLocalOf<OverlayHost?> { null }
