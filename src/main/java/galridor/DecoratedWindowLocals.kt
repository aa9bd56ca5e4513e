/*
 * Declares composition locals for decorated-window state. Every local here except
 * LocalRequestedTitleBarHeight defaults to null, so code reading those must handle a missing
 * provider, while reading LocalRequestedTitleBarHeight without a provider throws
 * IllegalStateException. Because these are static locals, changing a provided value recomposes the
 * whole subtree under the provider, not only the places that read it.
 */
package galridor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import java.util.logging.Logger

/**
 * The value is a MutableState, so descendants can write a requested height back instead of only
 * reading it.
 */
private val LocalRequestedTitleBarHeight: ProvidableCompositionLocal<MutableState<Float>> =
    staticCompositionLocalOf {
        error("LocalRequestedTitleBarHeight not provided \u2014 DecoratedWindow installs it.")
    }

private val logger: Logger = Logger.getLogger("dev.obriria.window.tao.hiddenFromDock")

private val LocalTitleBarInsets: ProvidableCompositionLocal<TitleBarInsets?> =
    staticCompositionLocalOf { null }

private val LocalPrimaryFlagState: ProvidableCompositionLocal<MutableState<Boolean>?> =
    staticCompositionLocalOf { null }

private val LocalSecondaryFlagState: ProvidableCompositionLocal<MutableState<Boolean>?> =
    staticCompositionLocalOf { null }

private val LocalIntState: ProvidableCompositionLocal<MutableState<Int>?> =
    staticCompositionLocalOf { null }

private val LocalValueState: ProvidableCompositionLocal<MutableState<Any>?> =
    staticCompositionLocalOf { null }

/** Platform-specific handle to the host window, for native embedding. */
val LocalNativeHandle: ProvidableCompositionLocal<WindowHandleProvider?> =
    staticCompositionLocalOf { null }

// 40% opaque black.
private val translucentBlack = Color(0x66000000)
