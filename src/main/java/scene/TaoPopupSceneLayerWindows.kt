/*
 * Renders a Compose popup into its own native child panel, drawn by Skia through the panel's GL
 * context. A private CanvasLayersComposeScene is sized to the whole host content. The host drives
 * two callbacks: renderFrame is scheduled under panelLock, and a renderer under frameLock
 * re-applies the native frame. The panel is created lazily on the first rendered frame, and a
 * failed creation disables the layer for good. Bounds changes move and resize the panel and
 * invalidate the parent; close detaches native callbacks, closes the scene and then releases the
 * panel.
 */
package scene

import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalContext
import androidx.compose.runtime.CompositionLocalProvider

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposeCanvas

import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType

import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.platform.PlatformContext

import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.scene.ComposeSceneLayer
import androidx.compose.ui.scene.CanvasLayersComposeScene

import androidx.compose.runtime.Composable

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntOffset

import androidx.compose.ui.input.key.KeyEvent

import dev.obriria.window.tao.ffi.PopupNativeBridgeWindows

import java.util.logging.Logger

import org.jetbrains.skia.BackendRenderTarget
import org.jetbrains.skia.ColorSpace
import org.jetbrains.skia.DirectContext
import org.jetbrains.skia.FramebufferFormat
import org.jetbrains.skia.Surface
import org.jetbrains.skia.SurfaceColorFormat
import org.jetbrains.skia.SurfaceOrigin

/**
 * A popup layer whose content is drawn by a scene sized to the host, not the popup, so every
 * position stays in window coordinates.
 */
internal class TaoPopupSceneLayerWindows(
    private val parent: SkiaLayerHost,
    density: Density,
    layoutDirection: LayoutDirection,
    focusable: Boolean,
    compositionContext: CompositionContext,
) : ComposeSceneLayer {
    private var scrim: Color? = null
    private var localContext: CompositionLocalContext? = null
    private var onPreviewKeyEvent: ((KeyEvent) -> Boolean)? = null
    private var onKeyEvent: ((KeyEvent) -> Boolean)? = null
    /**
     * Kept even while no panel exists; a non-null value makes ensurePanel install the
     * outside-click monitor as soon as the panel is created.
     */
    private var outsideClickHandler: ((PointerEventType, PointerButton?) -> Unit)? = null
    /**
     * Before the panel exists, only the field changes; ensurePanel pushes the current value to the
     * panel when it creates it.
     */
    override var focusable: Boolean = focusable
        set(value) {
            field = value
            if (nativePanel != 0L) {
                PopupNativeBridgeWindows.nativeSetFocusable(nativePanel, value)
            }
        }
    /**
     * Each assignment runs applyBounds, which copies non-zero bounds into appliedBounds and moves
     * the native panel.
     */
    override var boundsInWindow: IntRect = IntRect.Zero
        set(value) {
            field = value
            // applyBounds ignores IntRect.Zero, so assigning it keeps the last applied frame while
            // still invalidating the parent.
            applyBounds()
            parent.invalidate()
        }
    /**
     * Both lock objects serve only as identity keys handed to the host: panelLock to scheduleFrame
     * and beginFrame, frameLock to bindRenderer and unregister.
     */
    private val panelLock = Any()
    private val frameLock = Any()
    /**
     * Set by close; after that, any renderFrame the host still calls returns at once.
     */
    private var disposed = false
    private val contentSize: IntSize = run {
        val (w0, h0) = parent.contentSize().let { (it shr 32).toInt() to it.toInt() }
        val w = w0.coerceAtLeast(1)
        val h = h0.coerceAtLeast(1)
        // The host packs width in the high 32 bits and height in the low 32, so (800 shl 32) or 600
        // is 800x600. Both sides are forced to at least 1, and the size is read only once, at
        // construction.
        IntSize(w, h)
    }
    /**
     * Starts as a 1x1 rectangle rather than IntRect.Zero, so a frame can create the panel
     * offscreen before any bounds arrive.
     */
    private var appliedBounds = IntRect(0, 0, 1, 1)
    /**
     * width and height mirror appliedBounds, clamped to at least 1, and only applyBounds writes
     * them.
     */
    private var width = 1
    private var height = 1
    /**
     * Zero means no live panel; ensurePanel sets it and close resets it.
     */
    private var nativePanel = 0L
    /**
     * Sticky: once creation fails, ensurePanel never calls the bridge again.
     */
    private var panelUnavailable = false
    private val directContext: DirectContext = parent.directContext()
    /**
     * Reports the window as always focused, with the host content size as its container.
     */
    private val windowInfo: WindowInfo = object : WindowInfo {
        override val isWindowFocused: Boolean = true

        override val containerSize: IntSize
            get() = contentSize
    }
    private val composition: ComposeScene

    init {
        // The scene covers the full host area; renderFrame shifts the canvas so only the popup's
        // rectangle lands on the panel surface.
        composition = CanvasLayersComposeScene(
            density = density,
            layoutDirection = layoutDirection,
            size = contentSize,
            coroutineContext = parent.coroutineContext(),
            platformContext = object : PlatformContext.Empty() {
                override val windowInfo: WindowInfo get() = this@TaoPopupSceneLayerWindows.windowInfo
            },
            invalidate = { parent.invalidate() },
        )
        parent.scheduleFrame(panelLock) { renderFrame() }
        // Runs on the host's render pass to re-send the frame, which reads the host's current
        // origin offset each time.
        parent.bindRenderer(frameLock) {
            if (nativePanel != 0L && boundsInWindow != IntRect.Zero) {
                updateNativeFrame()
            }
        }
    }

    /**
     * Returns true when a panel exists or has just been created, and false while it is
     * unavailable, so renderFrame can bail out.
     */
    private fun ensurePanel(): Boolean {
        if (nativePanel != 0L) return true
        if (panelUnavailable) return false

        // The panel starts offscreen; its real frame is applied once bounds are known.
        val h = PopupNativeBridgeWindows.nativeCreatePanel(
            parentLayer = parent.parentHandle(),
            x = -100_000,
            y = -100_000,
            width = width,
            height = height,
        )
        if (h == 0L) {
            panelUnavailable = true
            logger.warning(
                "nativeCreatePanel returned 0 (parentHwnd=${parent.parentHandle()}); popup layer disabled",
            )
            return false
        }
        nativePanel = h
        PopupNativeBridgeWindows.nativeSetEventCallback(h, NativeEventCallback())
        PopupNativeBridgeWindows.nativeSetFocusable(h, focusable)
        // If the popup was created with outside-click-to-dismiss, the
        // handler was already provided before creation; install the
        // capture monitor now that we have a real panel handle.
        if (outsideClickHandler != null) {
            PopupNativeBridgeWindows.nativeInstallOutsideClickMonitor(h, OutsideClickCallback())
        }
        // Bounds set before the panel existed are applied here, because updateNativeFrame returned
        // early while the handle was zero.
        if (boundsInWindow != IntRect.Zero) updateNativeFrame()
        return true
    }

    /**
     * Both setters forward to the scene so layout and text pick up the new value.
     */
    override var density: Density = density
        set(density) { field = density; composition.density = density }
    override var layoutDirection: LayoutDirection = layoutDirection
        set(layoutDirection) { field = layoutDirection; composition.layoutDirection = layoutDirection }
    override var scrimColor: Color?
        get() = scrim
        set(color) { scrim = color }
    override var compositionLocalContext: CompositionLocalContext?
        get() = localContext
        set(context) { localContext = context }
    override fun setKeyEventListener(onPreviewKeyEvent: ((KeyEvent) -> Boolean)?, onKeyEvent: ((KeyEvent) -> Boolean)?) {
        this.onPreviewKeyEvent = onPreviewKeyEvent; this.onKeyEvent = onKeyEvent
    }
    /**
     * With no panel yet, the handler is only stored; otherwise the monitor is installed or removed
     * to match null or non-null.
     */
    override fun setOutsidePointerEventListener(onOutsidePointerEvent: ((PointerEventType, PointerButton?) -> Unit)?) {
        outsideClickHandler = onOutsidePointerEvent
        val h = nativePanel.takeIf { it != 0L } ?: return
        if (onOutsidePointerEvent != null) {
            PopupNativeBridgeWindows.nativeInstallOutsideClickMonitor(h, OutsideClickCallback())
        } else {
            PopupNativeBridgeWindows.nativeUninstallOutsideClickMonitor(h)
        }
    }

    override fun setContent(content: @Composable () -> Unit) {
        composition.setContent {
            // localContext is a plain field read while the wrapper composes, so it should be set
            // before setContent to wrap the first composition.
            val current = localContext
            if (current != null) CompositionLocalProvider(current) { content() } else content()
        }
        parent.invalidate()
    }

    /**
     * Marked disposed first so that a frame scheduled meanwhile does no further work.
     */
    override fun close() {
        disposed = true
        parent.present()
        parent.beginFrame(panelLock)
        parent.unregister(frameLock)
        // Native callbacks are detached before the composition closes and the panel is released;
        // a popup closed before its first frame has no panel to detach or release.
        if (nativePanel != 0L) {
            PopupNativeBridgeWindows.nativeUninstallOutsideClickMonitor(nativePanel)
            PopupNativeBridgeWindows.nativeSetEventCallback(nativePanel, null)
        }
        composition.close()
        if (nativePanel != 0L) PopupNativeBridgeWindows.nativeRelease(nativePanel)
        // Zeroed so a later setter or a second close never reaches the released panel.
        nativePanel = 0L
    }

    /**
     * No conversion is needed, since the scene already uses window coordinates.
     */
    override fun calculateLocalPosition(positionInWindow: IntOffset): IntOffset = positionInWindow

    private fun renderFrame() {
        if (disposed) return
        // appliedBounds, width and height are copied into locals so one frame uses a consistent
        // set of values.
        if (appliedBounds == IntRect.Zero) return
        val bounds = appliedBounds
        val currentWidth = width
        val currentHeight = height
        if (currentWidth <= 0 || currentHeight <= 0) return
        if (!ensurePanel()) return

        // If the panel's GL context cannot be made current, the frame is skipped without drawing.
        if (!PopupNativeBridgeWindows.nativeMakeCurrent(nativePanel)) return
        // Let Skia re-read the GL state after switching to the panel's context.
        directContext.resetGLAll()

        if (currentWidth <= 0 || currentHeight <= 0) return
        // Wraps the current context's default framebuffer (id 0) with no multisampling and 8
        // stencil bits.
        val target = BackendRenderTarget.makeGL(currentWidth, currentHeight, 0, STENCIL_BITS, 0, FramebufferFormat.GR_GL_RGBA8)
        // BOTTOM_LEFT matches the origin of a GL default framebuffer; if surface creation fails,
        // the target is closed and the frame is dropped.
        val surface = Surface.makeFromBackendRenderTarget(
            context = directContext,
            rt = target,
            origin = SurfaceOrigin.BOTTOM_LEFT,
            colorFormat = SurfaceColorFormat.RGBA_8888,
            colorSpace = ColorSpace.sRGB,
        ) ?: run {
            target.close()
            return
        }
        try {
            // Cleared to transparent so areas the popup does not paint stay see-through.
            surface.canvas.clear(0)
            val canvas = surface.canvas
            val nanoTime = System.nanoTime()
            canvas.save()
            try {
                // With bounds at left 200 and top 150, the scene point (200,150) is drawn at panel
                // pixel (0,0).
                canvas.translate(-bounds.left.toFloat(), -bounds.top.toFloat())
                composition.render(canvas.asComposeCanvas(), nanoTime)
            } finally {
                canvas.restore()
            }
            // The work is flushed to GL before the swap, so the swap presents the finished frame.
            surface.flushAndSubmit(false)
            PopupNativeBridgeWindows.nativeSwapBuffers(nativePanel)
        } finally {
            surface.close()
            target.close()
        }
    }

    /**
     * Ignores IntRect.Zero and returns whether the bounds differed from the last applied ones; the
     * boundsInWindow setter does not use this result.
     */
    private fun applyBounds(): Boolean {
        if (boundsInWindow == IntRect.Zero) return false
        val boundsChanged = boundsInWindow != appliedBounds
        appliedBounds = boundsInWindow
        width = appliedBounds.width.coerceAtLeast(1)
        height = appliedBounds.height.coerceAtLeast(1)
        updateNativeFrame()
        return boundsChanged
    }

    private fun updateNativeFrame() {
        if (nativePanel == 0L) return
        if (appliedBounds == IntRect.Zero || boundsInWindow == IntRect.Zero) return
        // The host hands over its origin packed in one Long, which is unpacked here into x and y.
        val origin = IntOffset(parent.originOffset())
        val visibleX = appliedBounds.left + origin.x
        val visibleY = appliedBounds.top + origin.y
        val visibleW = appliedBounds.width.coerceAtLeast(1)
        val visibleH = appliedBounds.height.coerceAtLeast(1)
        // The content offset is boundsInWindow minus appliedBounds. It is zero right after
        // applyBounds, because the two rectangles are then equal. For example, bounds
        // (10,20)-(110,70) with origin (5,30) give a visible frame at (15,50) of size 100x50, and
        // content at (0,0) of size 100x50.
        val contentX = boundsInWindow.left - appliedBounds.left
        val contentY = boundsInWindow.top - appliedBounds.top
        val contentW = boundsInWindow.width.coerceAtLeast(1)
        val contentH = boundsInWindow.height.coerceAtLeast(1)
        PopupNativeBridgeWindows.nativeSetFrameInWindow(
            nativePanel,
            visibleX,
            visibleY,
            visibleW,
            visibleH,
            contentX,
            contentY,
            contentW,
            contentH,
        )
    }

    /**
     * Registered with nativeSetEventCallback in ensurePanel and cleared in close before the panel
     * is released.
     */
    private inner class NativeEventCallback : PopupNativeBridgeWindows.EventCallback

    /**
     * A new instance is passed each time the outside-click monitor is installed.
     */
    private inner class OutsideClickCallback : PopupNativeBridgeWindows.OutsideClickListener

    private companion object {
        private const val STENCIL_BITS = 8
        private val logger: Logger = Logger.getLogger("dev.obriria.window.tao.popup")
    }
}
