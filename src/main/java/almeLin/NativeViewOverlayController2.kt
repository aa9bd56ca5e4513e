package almeLin

import Z.P
import aA.ak
import aM.K
import aM.j
import aM.p
import aM.t
import aU.aU_2
import aU.ag
import aU.k
import aY.f
import aY.z
import androidx.compose.runtime.Composable
import ay.q
import bl.m
import bl.s
import dev.obriria.window.tao.ffi.NativeTaoWindowsOverlayBridge
import galridor.NativeOperations
import scene.SkiaLayerHost
import scene.TaoPopupSceneLayerWindows
import render.PaintDelegate
import org.jetbrains.skia.BackendRenderTarget
import org.jetbrains.skia.ColorSpace
import org.jetbrains.skia.DirectContext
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
    private val host: NativeOperations,
    private val platform: SkiaLayerHost,
) {
    /**
     * Keys for the callbacks registered on the platform in attach; detach removes the callbacks by
     * passing the same objects.
     */
    private val frameKey = Any()
    private val pointerKey = Any()
    private val layoutKey = Any()
    private val invalidateKey = Any()
    private val disposeKey = Any()

    private var composition: f? = null
    private var focusOwner: q? = null
    // Pointer buttons for which [flushInvalidations] sends a pointer event at [offsetX]/[offsetY].
    private val pendingInvalidations = mutableSetOf<j>()
    // Position of the pointer events sent by [flushInvalidations].
    private var offsetX = 0f
    private var offsetY = 0f

    // Overlay size and origin from the last applied frame.
    private var width = 0
    private var height = 0
    private var originX = 0
    private var originY = 0
    // Density read once from the platform at construction.
    private val density = platform.b()

    // The platform host as seen by popup layers, reporting the overlay's origin as its offset.
    private val scopeAdapter: SkiaLayerHost = object : SkiaLayerHost by platform {
        // Packs originX into the high 32 bits and originY into the low 32; the mask keeps a
        // negative y from overwriting x. Origin (10, 20) gives 0x0000000A_00000014.
        override fun g(): Long {
            val ox = (this@NativeViewOverlayController2.originX).toLong()
            val oy = (this@NativeViewOverlayController2.originY).toLong()
            return m.f((ox shl 32) or (oy and 0xFFFFFFFFL))
        }
    }

    // Window info for the scene: always active; the size is the platform's size less the overlay
    // origin, at least 1 × 1.
    private val sizeProvider: aU_2 = object : aU_2 {
        private val isActive = true

        override fun a(): Boolean = isActive

        // Platform size 800 × 600 with origin (100, 50) gives 700 × 550. An origin at or past the
        // edge gives 1 instead of zero or a negative size.
        override fun b(): Long {
            val packedSize = platform.c()
            val rawW = (packedSize shr 32).toInt()
            val rawH = (packedSize and 0xFFFFFFFFL).toInt()
            val w = (rawW - originX).coerceAtLeast(1)
            val h = (rawH - originY).coerceAtLeast(1)
            return bl.q.c((w.toLong() shl 32) or (h.toLong() and 0xFFFFFFFFL))
        }
    }

    // Frame/pipeline state.
    private val directContext: DirectContext = platform.f()
    private var nativeHandle: Long = 0

    private val measuredBounds = mutableMapOf<Any, IntArray>()

    // Content queued before attach/setFrame is ready.
    private var pendingContent: (@Composable () -> Unit)? = null

    // Frame seeded before attach, applied once the native overlay exists (mirrors [pendingContent]):
    // [setFrame] stores the rect here while [nativeHandle] is still 0 and [attach] replays it.
    private var pendingFrame: IntArray? = null
    // Last frame origin, for change detection.
    private var lastFrameX = Int.MIN_VALUE
    private var lastFrameY = Int.MIN_VALUE
    // True once the scene has been created.
    private var frameApplied = false

    // Active cursor requests; while any exists, cursor changes from Compose are ignored.
    private val cursorRequests = linkedMapOf<Any, t>()

    // Maps a cursor to the id understood by NativeTaoWindowsOverlayBridge (0 for any other cursor).
    private fun applyCursorToNative(cursor: t) {
        val id =
            if (cursor == t.a.c()) 1
            else if (cursor == t.a.d()) 2
            else if (cursor == t.a.b()) 3
            else 0
        if (nativeHandle != 0L) NativeTaoWindowsOverlayBridge.nativeSetCursor(nativeHandle, id)
    }

    // The most recently added cursor request, if any.
    private val topCursorRequest: t?
        get() = if (cursorRequests.isEmpty()) null else cursorRequests.values.last()

    fun attach() {
        // A second attach while the overlay exists does nothing.
        if (nativeHandle != 0L) return
        nativeHandle = NativeTaoWindowsOverlayBridge.nativeCreateOverlay(platform.a())
        // A zero handle means creation failed. No callbacks are registered, so detach returns
        // early and a later attach tries again.
        if (nativeHandle == 0L) {
            reportUnavailable()
            return
        }
        NativeTaoWindowsOverlayBridge.nativeSetOverlayCallback(nativeHandle, OverlayCallback())
        platform.a(frameKey, ::renderFrame)
        platform.a(pointerKey) { event ->
            val comp = composition ?: return@a false
            comp.a(event)
        }
        platform.b(layoutKey, ::syncFrame)
        platform.c(invalidateKey, ::notifyLayout)
        platform.d(disposeKey, ::flushInvalidations)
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
            val factory =
                object : ag.b {
                    override fun a(): aU_2 = this@NativeViewOverlayController2.sizeProvider

                    // Cursor changes from Compose apply only while no cursor request is active.
                    override fun a(cursor: t) {
                        if (topCursorRequest != null) return
                        applyCursorToNative(cursor)
                    }
                }
            // Create the scene on the first frame.
            composition =
                z.a(
                    bl.e.a(density),
                    s.a,
                    bl.q.d(bl.q.c((width.toLong() shl 32) or (height.toLong() and 0xFFFFFFFFL))),
                    platform.e(),
                    PaintDelegate(factory) { layerDensity, layoutDirection, focusable, context ->
                        createLayout(layerDensity, layoutDirection, focusable, context)
                    },
                ) { platform.h() }
            // Replay content queued before frame readiness.
            pendingContent?.let {
                // Content passed to setContent before the scene existed is applied once, then
                // dropped.
                composition?.a(it)
                pendingContent = null
            }
        } else {
            composition?.a(bl.q.d(bl.q.c((width.toLong() shl 32) or (height.toLong() and 0xFFFFFFFFL))))
        }
        // Request a redraw.
        platform.h()
    }

    /** Updates the overlay's Compose content; kept until the scene exists. */
    fun setContent(content: @Composable () -> Unit) {
        // Wraps the content so the scene's focus owner is captured.
        val wrapped: @Composable () -> Unit = {
            val owner = k.f().current
            P.a { focusOwner = owner }
            content()
        }
        val c = composition
        if (c != null) {
            c.a(wrapped)
        } else {
            pendingContent = wrapped
        }
        platform.h()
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
                    width, height, 0, STENCIL_BITS, 0, GL_RGBA8,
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
                comp.a(ak.a(canvas), nano)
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
        platform.a(frameKey)
        platform.b(pointerKey)
        platform.c(layoutKey)
        platform.d(invalidateKey)
        platform.e(disposeKey)

        // The scene is closed while the native handle is still valid.
        composition?.close()
        composition = null
        focusOwner = null
        pendingInvalidations.clear()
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
    private fun notifyLayout() {
        val owner = focusOwner
        if (owner != null) {
            owner.a(true)
        } else {
            composition?.n()?.a()
        }
        platform.h()
    }

    // Sends a pointer event for each pending button, then clears focus.
    private fun flushInvalidations() {
        val comp = composition
        if (comp != null && pendingInvalidations.isNotEmpty()) {
            // Iterates a copy, so changes to the set while events are dispatched cannot disturb
            // the loop.
            val snapshot = pendingInvalidations.toList()
            for (move in snapshot) {
                // offsetX's float bits go in the high 32 bits and offsetY's in the low 32.
                comp.a(
                    eventType = p.a.c(),
                    position = az.e.e((java.lang.Float.floatToRawIntBits(offsetX).toLong() shl 32) or (java.lang.Float.floatToRawIntBits(offsetY).toLong() and 0xFFFFFFFFL)),
                    type = K.a.c(),
                    button = move,
                )
            }
            pendingInvalidations.clear()
        }
        focusOwner?.a(true)
        platform.h()
    }

    // Creates a popup layer on top of [scopeAdapter].
    private fun createLayout(
        density: bl.c,
        layoutDirection: s,
        focusable: Boolean,
        compositionContext: Z.q,
    ): aY.m = TaoPopupSceneLayerWindows(scopeAdapter, density, layoutDirection, focusable, compositionContext)

    /**
     * Callback object handed to the native overlay in attach.
     */
    private inner class OverlayCallback : NativeTaoWindowsOverlayBridge.a

    companion object {
        // Stencil bits of the overlay's render target.
        private const val STENCIL_BITS = 8
        /**
         * OpenGL's sized internal format constant for RGBA8.
         */
        private const val GL_RGBA8 = 0x8058
        private val EMPTY_FLOATS = FloatArray(0)
    }
}
