package almeLin

import Z.aU_2
import Z.x

/** Composition local holding an [OverlayHost]; `null` by default. */
fun getDefaultProvider(): aU_2<OverlayHost?> = DEFAULT_PROVIDER

/**
 * No OverlayHost is provided unless one is supplied.
 */
private val DEFAULT_PROVIDER = x.a<OverlayHost?> { null }
