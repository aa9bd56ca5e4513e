package almeLin

import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.scene.PlatformLayersComposeScene
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusManager
import androidx.compose.runtime.CompositionContext
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.scene.ComposeSceneLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import dev.obriria.window.tao.ffi.NativeTaoWindowsOverlayBridge
import galridor.NativeOperations
import scene.SkiaLayerHost
import scene.TaoPopupSceneLayerWindows
import render.PaintDelegate
import org.jetbrains.skia.BackendRenderTarget
import org.jetbrains.skia.ColorSpace
import org.jetbrains.skia.DirectContext
import org.jetbrains.skia.FramebufferFormat
import org.jetbrains.skia.Surface
import org.jetbrains.skia.SurfaceColorFormat
import org.jetbrains.skia.SurfaceOrigin

/**
 * Hosts a Compose scene in a native Windows overlay created through [NativeTaoWindowsOverlayBridge]
 * and drawn with GL through the platform's [DirectContext].
 *
 * If the native overlay cannot be created, [attach] reports it once and returns; [setFrame] and
 * [setContent] then only keep their arguments.
 */
internal class NativeViewOverlayController2(
    private val operations: NativeOperations,
    private val platform: SkiaLayerHost,
) {
    /**
     * Keys for the callbacks registered on the platform in attach; detach removes the callbacks by
     * passing the same objects.
     */
    private val frameKey = Any()
    private val keyFilterKey = Any()
    private val layoutKey = Any()
    private val clearFocusKey = Any()
    private val releaseButtonsKey = Any()

    private var composition: ComposeScene? = null
    private var focusOwner: FocusManager? = null
    // Pointer buttons for which [releaseButtons] sends a pointer event at [pointerX]/[pointerY].
    private val pressedButtons = mutableSetOf<PointerButton>()
    // Position of the pointer events sent by [releaseButtons].
    private var pointerX = 0f
    private var pointerY = 0f

    // Overlay size and origin from the last applied frame.
    private var width = 0
    private var height = 0
    private var originX = 0
    private var originY = 0
    // Density read once from the platform at construction.
    private val density = platform.density()

    // The platform host as seen by popup layers, reporting the overlay's origin as its offset.
    private val hostDelegate: SkiaLayerHost = object : SkiaLayerHost by platform {
        // Packs originX into the high 32 bits and originY into the low 32; the mask keeps a
        // negative y from overwriting x. Origin (10, 20) gives 0x0000000A_00000014.
        override fun originOffset(): Long {
            val ox = originX.toLong()
            val oy = originY.toLong()
            return (ox shl 32) or (oy and 0xFFFFFFFFL)
        }
    }

    // Window info for the scene: always active; the size is the platform's size less the overlay
    // origin, at least 1 × 1.
    private val windowInfo: WindowInfo = object : WindowInfo {
        override val isWindowFocused: Boolean get() = true

        // Platform size 800 × 600 with origin (100, 50) gives 700 × 550. An origin at or past the
        // edge gives 1 instead of zero or a negative size.
        override val containerSize: IntSize get() {
            val packedSize = platform.size()
            val rawW = (packedSize shr 32).toInt()
            val rawH = (packedSize and 0xFFFFFFFFL).toInt()
            val w = (rawW - originX).coerceAtLeast(1)
            val h = (rawH - originY).coerceAtLeast(1)
            return IntSize(w, h)
        }
    }

    // Frame/pipeline state.
    private val directContext: DirectContext = platform.directContext()
    private var nativeHandle: Long = 0

    private val measuredBounds = mutableMapOf<Any, IntArray>()

    // Content queued before attach/setFrame is ready.
    private var pendingContent: (@Composable () -> Unit)? = null
    // The content last set, kept so that a re-attach shows it again.
    private var currentContent: (@Composable () -> Unit)? = null

    // Frame seeded before attach, applied once the native overlay exists (mirrors [pendingContent]):
    // [setFrame] stores the rect here while [nativeHandle] is still 0 and [attach] replays it.
    private var pendingFrame: IntArray? = null
    // Last frame origin, for change detection.
    private var lastFrameX = Int.MIN_VALUE
    private var lastFrameY = Int.MIN_VALUE
    // True once the scene has been created, until detach closes it.
    private var frameApplied = false

    // Active cursor requests; while any exists, cursor changes from Compose are ignored.
    private val cursorRequests = linkedMapOf<Any, PointerIcon>()

    // Maps a cursor to the id understood by NativeTaoWindowsOverlayBridge (0 for any other cursor).
    private fun applyCursorToNative(cursor: PointerIcon) {
        val id =
            if (cursor == PointerIcon.Text) 1
            else if (cursor == PointerIcon.Hand) 2
            else if (cursor == PointerIcon.Crosshair) 3
            else 0
        if (nativeHandle != 0L) NativeTaoWindowsOverlayBridge.nativeSetCursor(nativeHandle, id)
    }

    // The most recently added cursor request, if any.
    private val topCursorRequest: PointerIcon?
        get() = if (cursorRequests.isEmpty()) null else cursorRequests.values.last()

    fun attach() {
        // A second attach while the overlay exists does nothing.
        if (nativeHandle != 0L) return
        nativeHandle = NativeTaoWindowsOverlayBridge.nativeCreateOverlay(platform.parentHandle())
        // A zero handle means creation failed. No callbacks are registered, so detach returns
        // early and a later attach tries again.
        if (nativeHandle == 0L) {
            reportUnavailable()
            return
        }
        NativeTaoWindowsOverlayBridge.nativeSetOverlayCallback(nativeHandle, OverlayCallback())
        platform.scheduleFrame(frameKey, ::renderFrame)
        platform.addFilter(keyFilterKey) { event ->
            val comp = composition ?: return@addFilter false
            comp.sendKeyEvent(event)
        }
        platform.bindRenderer(layoutKey, ::syncFrame)
        platform.onFrame(clearFocusKey, ::clearFocus)
        platform.onResize(releaseButtonsKey, ::releaseButtons)
        // Apply a frame seeded before attach now that the native overlay exists.
        val deferred = pendingFrame
        // Runs only after the callbacks are registered, so the first scene can request a redraw.
        if (deferred != null) applyFrame(deferred[0], deferred[1], deferred[2], deferred[3])
        pendingFrame = null
    }

    /** Positions and sizes the overlay; before [attach] the frame is kept and applied on attach. */
    fun setFrame(x: Int, y: Int, w: Int, h: Int) {
        // Defer until attach() creates the native overlay.
        if (nativeHandle == 0L) {
            pendingFrame = intArrayOf(x, y, w, h)
            return
        }
        applyFrame(x, y, w, h)
    }

    private fun applyFrame(x: Int, y: Int, w: Int, h: Int) {
        // Skip when neither origin nor extent changed.
        if (frameApplied && x == lastFrameX && y == lastFrameY && w == width && h == height) {
            return
        }
        // The origin is recorded before the native call so syncFrame later re-sends this rect.
        lastFrameX = x
        lastFrameY = y
        NativeTaoWindowsOverlayBridge.nativeSetOverlayFrame(nativeHandle, x, y, w, h)
        originX = x
        originY = y
        // A pure move needs no scene resize.
        if (w == width && h == height && frameApplied) return
        width = w
        height = h
        // The first applied frame creates the scene; every later size change only resizes it.
        if (!frameApplied) {
            frameApplied = true
            val platformContext =
                object : PlatformContext.Empty() {
                    override val windowInfo: WindowInfo get() = this@NativeViewOverlayController2.windowInfo

                    // Cursor changes from Compose apply only while no cursor request is active.
                    override fun setPointerIcon(pointerIcon: PointerIcon) {
                        if (topCursorRequest != null) return
                        applyCursorToNative(pointerIcon)
                    }
                }
            // Create the scene on the first frame.
            composition =
                PlatformLayersComposeScene(
                    Density(density),
                    LayoutDirection.Ltr,
                    IntSize(width, height),
                    platform.coroutineContext(),
                    PaintDelegate(platformContext) { layerDensity, layoutDirection, focusable, context ->
                        createLayer(layerDensity, layoutDirection, focusable, context)
                    },
                ) { platform.invalidate() }
            // Replay content queued before frame readiness.
            pendingContent?.let {
                // Content passed to setContent before the scene existed is applied once, then
                // dropped.
                composition?.setContent(it)
                pendingContent = null
            }
        } else {
            composition?.size = IntSize(width, height)
        }
        // Request a redraw.
        platform.invalidate()
    }

    /** Updates the overlay's Compose content; kept until the scene exists. */
    fun setContent(content: @Composable () -> Unit) {
        // Wraps the content so the scene's focus owner is captured.
        val wrapped: @Composable () -> Unit = {
            val owner = LocalFocusManager.current
            SideEffect { focusOwner = owner }
            content()
        }
        currentContent = wrapped
        val c = composition
        if (c != null) {
            c.setContent(wrapped)
        } else {
            pendingContent = wrapped
        }
        platform.invalidate()
    }

    /** Draws one frame of the scene into the overlay's GL surface and presents it. */
    private fun renderFrame() {
        val comp = composition ?: return
        // Without a scene, a size or a current GL context there is nothing to draw into, so the
        // frame is skipped.
        if (width == 0 || height == 0) return
        if (nativeHandle == 0L) return
        if (!NativeTaoWindowsOverlayBridge.nativeMakeCurrent(nativeHandle)) return

        // Skia's cached GL state is invalid after switching to the overlay's context.
        directContext.resetGLAll()
        if (width > 0 && height > 0) {
            // Wraps framebuffer 0 of the current context: no multisampling, 8 stencil bits, RGBA8
            // format. It is rebuilt every frame, so the size always matches width and height.
            val renderTarget =
                BackendRenderTarget.makeGL(
                    width, height, 0, STENCIL_BITS, 0, FramebufferFormat.GR_GL_RGBA8,
                )
            val surface =
                Surface.makeFromBackendRenderTarget(
                    directContext,
                    renderTarget,
                    SurfaceOrigin.BOTTOM_LEFT,
                    SurfaceColorFormat.RGBA_8888,
                    ColorSpace.sRGB,
                )
            if (surface == null) {
                // Without a surface, the render target is closed here and nothing is presented.
                renderTarget.close()
                return
            }
            try {
                // Clears to fully transparent, so areas the scene does not paint stay see-through.
                surface.canvas.clear(0x00000000)
                val canvas = surface.canvas
                val nano = System.nanoTime()
                comp.render(canvas.asComposeCanvas(), nano)
                // GL work is submitted before the swap so the presented buffer holds this frame.
                // The false argument means the CPU does not wait for the GPU.
                surface.flushAndSubmit(false)
                NativeTaoWindowsOverlayBridge.nativeSwapBuffers(nativeHandle)
            } finally {
                // The surface and render target are released even if drawing throws.
                surface.close()
                renderTarget.close()
            }
        }
    }

    fun detach() {
        if (nativeHandle == 0L) return
        // Removes the callbacks registered in attach, using the same keys, before the scene and
        // native overlay go away.
        platform.beginFrame(frameKey)
        platform.detach(keyFilterKey)
        platform.unregister(layoutKey)
        platform.endFrame(clearFocusKey)
        platform.release(releaseButtonsKey)

        // The scene is closed while the native handle is still valid.
        composition?.close()
        composition = null
        // The next attach's first frame creates a new scene and replays the content into it.
        frameApplied = false
        pendingContent = currentContent
        focusOwner = null
        pressedButtons.clear()
        cursorRequests.clear()
        NativeTaoWindowsOverlayBridge.nativeReleaseOverlay(nativeHandle)
        // A zero handle lets a later attach create a new overlay.
        nativeHandle = 0L
    }

    // Re-applies the last frame to the native overlay.
    private fun syncFrame() {
        // Nothing is sent until a frame has been applied; before that, lastFrameX/Y are still
        // Int.MIN_VALUE.
        if (nativeHandle != 0L && frameApplied) {
            NativeTaoWindowsOverlayBridge.nativeSetOverlayFrame(
                nativeHandle, lastFrameX, lastFrameY, width, height,
            )
        }
    }

    // Clears focus through the captured focus owner, or through the scene when there is none.
    private fun clearFocus() {
        val owner = focusOwner
        if (owner != null) {
            owner.clearFocus(true)
        } else {
            composition?.focusManager?.releaseFocus()
        }
        platform.invalidate()
    }

    // Sends a pointer event for each pending button, then clears focus.
    private fun releaseButtons() {
        val comp = composition
        if (comp != null && pressedButtons.isNotEmpty()) {
            // Iterates a copy, so changes to the set while events are dispatched cannot disturb
            // the loop.
            val snapshot = pressedButtons.toList()
            for (button in snapshot) {
                comp.sendPointerEvent(
                    eventType = PointerEventType.Release,
                    position = Offset(pointerX, pointerY),
                    type = PointerType.Mouse,
                    button = button,
                )
            }
            pressedButtons.clear()
        }
        focusOwner?.clearFocus(true)
        platform.invalidate()
    }

    // Creates a popup layer on top of [hostDelegate].
    private fun createLayer(
        density: Density,
        layoutDirection: LayoutDirection,
        focusable: Boolean,
        compositionContext: CompositionContext,
    ): ComposeSceneLayer = TaoPopupSceneLayerWindows(hostDelegate, density, layoutDirection, focusable, compositionContext)

    /**
     * Callback object handed to the native overlay in attach.
     */
    private inner class OverlayCallback : NativeTaoWindowsOverlayBridge.OverlayCallback

    companion object {
        // Stencil bits of the overlay's render target.
        private const val STENCIL_BITS = 8
        private val EMPTY_FLOATS = FloatArray(0)
    }
}
