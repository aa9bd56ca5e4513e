package render

import runtime.LocalHolder
import runtime.createLocal

/**
 * Defaults to null, so readers must handle a missing MetalContext.
 */
val info: LocalHolder<MetalContext?> =
    createLocal { null }
