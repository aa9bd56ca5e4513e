/*
 * Embeds a platform-native view (macOS, Windows or GTK) in a Compose layout. NativeView creates
 * the handle once and hands it to one composable per platform by its subtype. Each platform
 * composable keeps the native view's window-relative bounds in step with the Box it occupies, and
 * the macOS and Windows paths also keep its corner radius in step. Each one shows only an empty
 * Box when the running OS, the embedder from LocalNativeEmbedder or its own prerequisites don't
 * match. Native calls happen only from onGloballyPositioned, and only when the rounded position,
 * size or radius differs from the last values sent.
 */
package galridor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

import almeLin.getDefaultProvider
import almeLin.getOverlayProvider
import almeLin.NativeViewOverlayController
import almeLin.NativeViewOverlayController2
import natives.OperatingSystem
import scene.LayerHostHolder
import scene.SkiaLayerHostHolder

/**
 * Defaults to null, and every embedding path then renders only an empty Box, so an ancestor must
 * provide a NativeOperations here for anything to be embedded.
 */
val LocalNativeEmbedder = compositionLocalOf<NativeOperations?> { null }
/**
 * Provided only by NsViewEmbedding around the overlay content, so content composed inside the
 * macOS overlay can read its controller; it is null everywhere else.
 */
private val LocalNsViewOverlay = compositionLocalOf<NativeViewOverlayController?> { null }

/**
 * Hosts the native view produced by [factory] inside the composition. [update] runs after
 * every recomposition, and the view is disposed when it leaves the composition.
 */
@Composable
fun NativeView(
    factory: () -> NativeWindowHandle,
    modifier: Modifier = Modifier,
    update: (NativeWindowHandle) -> Unit = {},
    cornerRadius: Dp = Dp.Unspecified,
    content: @Composable () -> Unit = {}
) {
    // remember has no keys, so factory runs once while NativeView stays in the composition;
    // passing a different factory on recomposition does not create a new handle.
    val currentHandle = remember { factory() }
    val latestUpdate by rememberUpdatedState(update)

    // The key is the remembered handle, which never changes, so dispose runs exactly once, when
    // NativeView leaves the composition.
    DisposableEffect(currentHandle) {
        onDispose {
            currentHandle.dispose()
        }
    }
    // SideEffect runs after every successful recomposition; rememberUpdatedState makes it call the
    // newest update lambda.
    SideEffect {
        latestUpdate(currentHandle)
    }

    // The when is exhaustive over the three handle subtypes; the GTK path takes no cornerRadius,
    // so that argument has no effect there.
    when (currentHandle) {
        is NativeWindowHandle.MacHandle -> NsViewEmbedding(currentHandle, modifier, cornerRadius, content)
        is NativeWindowHandle.WindowsHandle -> HwndEmbedding(currentHandle, modifier, cornerRadius, content)
        is NativeWindowHandle.GtkHandle -> GtkWidgetEmbedding(currentHandle, modifier, content)
    }
}

@Composable
private fun HwndEmbedding(
    view: NativeWindowHandle.WindowsHandle,
    modifier: Modifier,
    cornerRadius: Dp,
    content: @Composable (() -> Unit)
) {
    val nativeEmbedder = LocalNativeEmbedder.current
    val hwndHost = SkiaLayerHostHolder.current.current
    val handle = view.hwndHandle
    val latestContent by rememberUpdatedState(content)

    // Unlike the macOS and GTK paths, a zero handle is not checked here. If a check fails on a
    // later recomposition, the overlay and effects below leave the composition and their onDispose
    // blocks run.
    if(OperatingSystem.current() != OperatingSystem.WINDOWS || nativeEmbedder == null || hwndHost == null) {
        Box(modifier = modifier)
        return
    }

    // The overlay controller is rebuilt only when the embedder or the host changes, and that
    // rebuild also restarts both effects below.
    val overlay  = remember(nativeEmbedder, hwndHost) {
        NativeViewOverlayController2(nativeEmbedder,hwndHost)
    }
    // Focus comes before attach; on dispose the overlay is detached before the native handle,
    // which is the reverse order.
    DisposableEffect(nativeEmbedder, handle, overlay) {
        nativeEmbedder.focus(handle)
        overlay.attach()
        onDispose {
            overlay.detach()
            nativeEmbedder.detach(handle)
        }
    }
    // setContent is called once per overlay. The lambda reads latestContent, so new content shows
    // without calling setContent again.
    DisposableEffect(overlay) {
        overlay.setContent {
            CompositionLocalProvider(getOverlayProvider() provides overlay) {
                latestContent()
            }
        }
        onDispose { }
    }

    val density = LocalDensity.current
    // Unspecified becomes 0 (square corners), and Infinity stays a sentinel that is resolved
    // against the size later; for example, 8.dp at density 2 gives 16f.
    val cornerRadiusPx = remember(cornerRadius, density) {
        when (cornerRadius) {
            Dp.Unspecified -> 0f
            Dp.Infinity -> Float.POSITIVE_INFINITY
            else -> with(density) { cornerRadius.toPx() }
        }
    }
    // Last bounds sent to the native side; the initial values never match real bounds
    val lastBounds = remember { intArrayOf(Int.MIN_VALUE, Int.MIN_VALUE, -1, -1) }
    // NaN compares unequal to every float, so the first layout pass always sends a radius.
    val lastCornerRadius = remember { floatArrayOf(Float.NaN) }

    Box(modifier = modifier.onGloballyPositioned { coordinates ->
        val position = coordinates.positionInWindow()
        // Positions are rounded to whole pixels, so 10.6 becomes 11; sub-pixel moves that round to
        // the same value send nothing.
        val x = position.x.roundToInt()
        val y = position.y.roundToInt()
        // A zero-sized layout still sends a 1x1 frame to the native side.
        val width = coordinates.size.width.coerceAtLeast(1)
        val height = coordinates.size.height.coerceAtLeast(1)
        val boundsChanged = !(lastBounds[0] == x && lastBounds[1] == y && lastBounds[2] == width && lastBounds[3] == height)
        if (boundsChanged) {
            lastBounds[0] = x
            lastBounds[1] = y
            lastBounds[2] = width
            lastBounds[3] = height
            // On a change, the same rectangle goes to the embedder, the overlay frame and the
            // handle's own resize and setBounds, in that order.
            nativeEmbedder.setBounds(
                handle = handle,
                x = x,
                y = y,
                viewWidth = width,
                viewHeight = height
            )
            overlay.setFrame(x, y, width, height)
            view.resize(width, height)
            view.setBounds(x, y, width, height)
        }
        // The radius is resent on any bounds change even if cornerRadiusPx is unchanged, because
        // an infinite radius depends on the size: 300x120 gives 60f.
        if (boundsChanged || lastCornerRadius[0] != cornerRadiusPx) {
            lastCornerRadius[0] = cornerRadiusPx
            // An infinite radius rounds to half of the shorter side
            val radius = if (cornerRadiusPx.isInfinite()) min(width, height) / 2f else cornerRadiusPx
            nativeEmbedder.setCornerRadius(handle, radius)
            view.setCornerRadius(radius)
        }
    })
}

@Composable
private fun NsViewEmbedding(
    view: NativeWindowHandle.MacHandle,
    modifier: Modifier,
    cornerRadius: Dp,
    content: @Composable (() -> Unit)
) {
    val nativeEmbedder = LocalNativeEmbedder.current
    val nsViewHost = LayerHostHolder.current.current
    val handle = view.nsViewHandle
    val latestContent by rememberUpdatedState(content)

    // A zero nsViewHandle counts as no view, so it also falls back to an empty Box.
    if (OperatingSystem.current() != OperatingSystem.MACOS || nativeEmbedder == null || nsViewHost == null || handle == 0L) {
        Box(modifier = modifier)
        return
    }

    val overlay = remember(nativeEmbedder, nsViewHost) {
        NativeViewOverlayController(nativeEmbedder,nsViewHost)
    }

    DisposableEffect(nativeEmbedder, handle, overlay) {
        nativeEmbedder.focus(handle)
        overlay.attach()
        onDispose {
            overlay.detach()
            nativeEmbedder.detach(handle)
        }
    }
    DisposableEffect(overlay) {
        overlay.setContent {
            // Here the overlay is provided through the file's private LocalNsViewOverlay, while
            // the Windows path uses getOverlayProvider().
            CompositionLocalProvider(LocalNsViewOverlay provides overlay) {
                latestContent()
            }
        }
        onDispose { }
    }

    val density = LocalDensity.current
    val cornerRadiusPx = remember(cornerRadius, density) {
        when (cornerRadius) {
            Dp.Unspecified -> 0f
            Dp.Infinity -> Float.POSITIVE_INFINITY
            else -> with(density) { cornerRadius.toPx() }
        }
    }
    // Last bounds sent to the native side; the initial values never match real bounds
    val lastBounds = remember { intArrayOf(Int.MIN_VALUE, Int.MIN_VALUE, -1, -1) }
    val lastCornerRadius = remember { floatArrayOf(Float.NaN) }

    Box(modifier = modifier.onGloballyPositioned { coordinates ->
        val position = coordinates.positionInWindow()
        val x = position.x.roundToInt()
        val y = position.y.roundToInt()
        val width = coordinates.size.width.coerceAtLeast(1)
        val height = coordinates.size.height.coerceAtLeast(1)
        val boundsChanged = !(lastBounds[0] == x && lastBounds[1] == y && lastBounds[2] == width && lastBounds[3] == height)
        if (boundsChanged) {
            lastBounds[0] = x
            lastBounds[1] = y
            lastBounds[2] = width
            lastBounds[3] = height
            // Arguments, frame order and the 1-pixel minimum match the Windows path.
            nativeEmbedder.setBounds(
                handle = handle, // Pass the actual NSView pointer instead of the layer
                x = x,
                y = y,
                viewWidth = width,
                viewHeight = height
            )
            overlay.setFrame(x, y, width, height)
            view.resize(width, height)
            view.setBounds(x, y, width, height)
        }
        // Same rule as on Windows: size changes resend the radius so that an infinite radius
        // tracks half of the shorter side.
        if (boundsChanged || lastCornerRadius[0] != cornerRadiusPx) {
            lastCornerRadius[0] = cornerRadiusPx
            // An infinite radius rounds to half of the shorter side
            val radius = if (cornerRadiusPx.isInfinite()) min(width, height) / 2f else cornerRadiusPx
            nativeEmbedder.setCornerRadius(handle, radius)
            view.setCornerRadius(radius)
        }
    })
}

@Composable
private fun GtkWidgetEmbedding(
    view: NativeWindowHandle.GtkHandle,
    modifier: Modifier,
    content: @Composable (() -> Unit),
) {
    val nativeEmbedder = LocalNativeEmbedder.current
    // Read before the OS check. A null host does not block embedding; it only decides how content
    // is wrapped below.
    val gtkOverlayHost = getDefaultProvider().current
    val handle = view.gtkWidgetHandle
    val latestContent by rememberUpdatedState(content)

    if(OperatingSystem.current() != OperatingSystem.LINUX || nativeEmbedder == null || handle == 0L) {
        Box(modifier = modifier)
        return
    }
    // No overlay controller is used here, so the effect only focuses the widget and detaches it on
    // dispose.
    DisposableEffect(nativeEmbedder, handle) {
        nativeEmbedder.focus(handle)
        onDispose {
            nativeEmbedder.detach(handle)
        }
    }

    // Last bounds sent to the native side; the initial values never match real bounds
    val lastBounds = remember { intArrayOf(Int.MIN_VALUE, Int.MIN_VALUE, -1, -1) }

    // This path has no corner radius and no resize or setBounds calls on the handle; only the
    // embedder gets bounds.
    Box(
        modifier = modifier
            .drawWithContent {
                // Clear the area before drawing the content on top
                drawRect(Color.Transparent, blendMode = BlendMode.Clear)
                drawContent()
            }
            .onGloballyPositioned { coordinates ->
                val position = coordinates.positionInWindow()
                val x = position.x.roundToInt()
                val y = position.y.roundToInt()
                val width = coordinates.size.width.coerceAtLeast(1)
                val height = coordinates.size.height.coerceAtLeast(1)
                // The same change test as the other paths, written with != instead of a negated
                // match.
                if (lastBounds[0] != x || lastBounds[1] != y || lastBounds[2] != width || lastBounds[3] != height) {
                    lastBounds[0] = x
                    lastBounds[1] = y
                    lastBounds[2] = width
                    lastBounds[3] = height
                    nativeEmbedder.setBounds(
                        handle = handle,
                        x = x,
                        y = y,
                        viewWidth = width,
                        viewHeight = height
                    )
                }
            }
    ) {
        // Offscreen compositing draws the content into its own layer first and composites that
        // layer as a whole.
        Box(modifier = Modifier.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
            if (gtkOverlayHost != null) {
                // Re-provides the host read above to the content, so the content can read it from
                // getDefaultProvider().
                CompositionLocalProvider(getDefaultProvider() provides gtkOverlayHost) {
                    latestContent()
                }
            } else {
                latestContent()
            }
        }
    }
}
