package scene

import Z.q
import Z.w
import Z.x
import aM.j
import aM.p
import aM.t
import aU.aU_2
import aU.ag
import aY.m
import bl.o_2
import bl.s
import cursor.CursorTypeMapper
import dev.obriria.window.tao.ffi.NativeMetalBridge
import dev.obriria.window.tao.ffi.PopupNativeBridge
import org.jetbrains.skia.DirectContext
import render.CacheHolder
import render.PictureRecording
import render.PresentTarget
import render.RenderTarget
import androidx.compose.runtime.Composable

/**
 * Draws a popup in its own native panel with its own Metal layer and DirectContext, and feeds
 * frames to the host under the key lock.
 */
class PopupSceneLayer(
    private val host: LayerHost,
    private var constraints: bl.c,
    private var padding: s,
    private var focusable: Boolean,
    compositionContext: q,
) : m {

    private var bounds: o_2 = o_2.a.a()
    private val lock = Any()
    private var contentOverlay: w? = null
    private var inputListener: aA.o_2? = null
    private var keyFilter: ((aK.c) -> Boolean)? = null
    private var pointerFilter: ((aK.c) -> Boolean)? = null
    private var onOutsideClick: ((p, j) -> Unit)? = null
    @Volatile private var closed = false

    private val panelHandle: Long
    private var overlayHandle: Long
    private val directContext: DirectContext
    private var renderTarget: RenderTarget?
    private var width: Int
    private var height: Int
    private val density: Float
    private val contentSize: Long

    private val surfaceSource = object : aU_2 {
        private val active = true
        override fun a(): Boolean = active
        override fun b(): Long = contentSize
    }
    private val scene: aY.f

    init {
        // Each half is clamped to at least 1 so the panel and Metal layer never get a zero size.
        width = (host.size() shr 32).toInt().coerceAtLeast(1)
        height = host.size().toInt().coerceAtLeast(1)
        density = host.density()
        // Repacks with both halves clamped to 1, and the mask stops a negative height from
        // overwriting the width; 0 by 300 becomes (1 shl 32) or 300.
        contentSize = host.contentSize().let { cs ->
            bl.q.c(
                ((cs shr 32).toInt().coerceAtLeast(1).toLong() shl 32) or
                    (cs.toInt().coerceAtLeast(1).toLong() and 0xFFFFFFFFL)
            )
        }

        // Create panel
        val ph = PopupNativeBridge.nativeCreatePanel(host.parentHandle(), -100_000, -100_000, width, height)
        // The panel starts far off-screen until bounds are set; a zero handle fails construction.
        require(ph != 0L) { "Failed to allocate popup NSPanel" }
        panelHandle = ph

        // Attach CAMetalLayer
        val contentView = PopupNativeBridge.nativeContentNsView(panelHandle)
        overlayHandle = NativeMetalBridge.nativeAttachOverlay(contentView)
        require(overlayHandle != 0L) { "Failed to attach popup CAMetalLayer" }

        // DirectContext with panel's own device/queue
        directContext = host.runLocked {
            // Created under the host lock, and closed under it again in e().
            DirectContext.makeMetal(
                NativeMetalBridge.nativeDevicePtr(overlayHandle),
                NativeMetalBridge.nativeQueuePtr(overlayHandle),
            )
        }

        renderTarget = object : RenderTarget {
            private val devicePtr: Long = NativeMetalBridge.nativeDevicePtr(overlayHandle)
            private val context: DirectContext = directContext
        }

        scene = aY.d.a(
            constraints,
            padding,
            bl.q.d(contentSize),
            host.coroutineContext(),
            object : ag.b() {
                override fun a(): aU_2 = surfaceSource
                override fun a(icon: t) =
                    host.setLayerState(CursorTypeMapper.cursorTypeOf(icon))
            },
            { host.invalidate() },
        )

        NativeMetalBridge.nativeResize(overlayHandle, width, height, density)
        PopupNativeBridge.nativeSetEventCallback(panelHandle, PopupEventHandler())
        // Frames are bound under lock, the same key e() unregisters.
        host.bindLayer(lock) { createFrameLayer() }
        PopupNativeBridge.nativeSetFocusable(panelHandle, focusable)
    }

    private companion object

    override fun a(constraints: bl.c) {
        this.constraints = constraints
        scene.a(constraints)
    }

    override fun a(padding: s) {
        this.padding = padding
        scene.a(padding)
    }

    override fun b(): o_2 = bounds

    override fun a(bounds: o_2) {
        this.bounds = bounds
        val ow = host.originOffset()
        PopupNativeBridge.nativeSetFrameInWindow(
            panelHandle,
            bounds.a() + bl.m.a(ow),
            bounds.b() + bl.m.b(ow),
            bounds.e().coerceAtLeast(1),
            bounds.f().coerceAtLeast(1),
        )
        // The Metal layer is resized only when the clamped size changes.
        val nw = bounds.e().coerceAtLeast(1)
        val nh = bounds.f().coerceAtLeast(1)
        if (nw != width || nh != height) {
            width = nw
            height = nh
            NativeMetalBridge.nativeResize(overlayHandle, nw, nh, density)
        }
        host.invalidate()
    }

    override fun a(overlay: w?) {
        contentOverlay = overlay
    }

    override fun a(listener: aA.o_2?) {
        inputListener = listener
    }

    override fun d(): Boolean = focusable

    override fun a(focusable: Boolean) {
        this.focusable = focusable
        PopupNativeBridge.nativeSetFocusable(panelHandle, focusable)
    }

    /**
     * Order matters: stop frame binding and mark closed first, drop native callbacks, then free
     * the context, overlay and panel.
     */
    override fun e() {
        host.unregister(lock)
        closed = true
        PopupNativeBridge.nativeUninstallOutsideClickMonitor(panelHandle)
        PopupNativeBridge.nativeSetEventCallback(panelHandle, null)
        host.setLayerState(0)
        scene.close()
        renderTarget = null
        host.runLocked { directContext.close() }
        // The handle is zeroed before detaching so createFrameLayer returns null afterwards.
        val oh = overlayHandle; overlayHandle = 0L
        NativeMetalBridge.nativeDetach(oh)
        PopupNativeBridge.nativeRelease(panelHandle)
    }

    override fun b(content: @Composable () -> Unit) {
        scene.a {
            val overlay = contentOverlay
            val dataContent: @Composable () -> Unit = {
                x.a(
                    CacheHolder.cache.b(renderTarget),
                ) { content() }
            }
            if (overlay != null) x.a(overlay) { dataContent() } else dataContent()
        }
        host.invalidate()
    }

    override fun a(preview: ((aK.c) -> Boolean)?, key: ((aK.c) -> Boolean)?) {
        keyFilter = preview
        pointerFilter = key
    }

    override fun a(handler: ((p, j) -> Unit)?) {
        onOutsideClick = handler
        if (handler != null) {
            PopupNativeBridge.nativeInstallOutsideClickMonitor(panelHandle, OutsideClickHandler())
        } else {
            PopupNativeBridge.nativeUninstallOutsideClickMonitor(panelHandle)
        }
    }

    /**
     * Subtracts the bounds origin from each half; 150 and 80 against 100 and 50 give 50 and 30.
     * The mask keeps a negative low half from clobbering the high half.
     */
    override fun a(offset: Long): Long =
        bl.m.f(
            ((bl.m.a(offset) - bounds.a()).toLong() shl 32) or
                ((bl.m.b(offset) - bounds.b()).toLong() and 0xFFFFFFFFL)
        )

    /**
     * Returns null once closed, sized zero, or detached, so no picture is recorded.
     */
    private fun createFrameLayer(): PresentTarget? {
        if (closed) return null
        if (width <= 0 || height <= 0) return null
        if (overlayHandle == 0L) return null
        return PresentTarget(
            attachmentHandle = overlayHandle,
            directContext = directContext,
            picture = PictureRecording.record(scene, width, height),
            clearColor = 0x00000000,
            isAlive = { !closed },
        )
    }

    private inner class PopupEventHandler : PopupNativeBridge.EventCallback

    private inner class OutsideClickHandler : PopupNativeBridge.OutsideClickCallback
}
