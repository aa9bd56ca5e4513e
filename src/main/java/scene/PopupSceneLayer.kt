/*
 * Runs a Compose scene inside a native popup panel that has its own Metal overlay. The constructor
 * creates the panel, attaches the overlay, builds a Metal DirectContext under the host lock, and
 * creates a CanvasLayersComposeScene that reports invalidations to the host. It then binds
 * createRenderFrame under the lock key. The host pulls frames through createRenderFrame, which
 * records the scene into a picture. Setting boundsInWindow moves the panel and resizes the
 * overlay. close tears things down in order, and the closed flag stops frame production.
 */
package scene

import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.scene.ComposeSceneLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import cursor.CursorTypeMapper
import dev.obriria.window.tao.ffi.NativeMetalBridge
import dev.obriria.window.tao.ffi.PopupNativeBridge
import org.jetbrains.skia.DirectContext
import render.LocalRenderTarget
import render.recordPicture
import render.PresentTarget
import render.RenderTarget
import androidx.compose.runtime.Composable

class PopupSceneLayer(
    private val host: LayerHost,
    private var layerDensity: Density,
    private var layerLayoutDirection: LayoutDirection,
    focusable: Boolean,
    compositionContext: CompositionContext,
) : ComposeSceneLayer {

    /**
     * Window-space rectangle last set through boundsInWindow; calculateLocalPosition subtracts its
     * origin.
     */
    private var bounds: IntRect = IntRect.Zero
    /**
     * In this class it serves only as the identity key passed to bindLayer and unregister.
     */
    private val lock = Any()
    private var localContext: CompositionLocalContext? = null
    private var scrim: Color? = null
    private var onPreviewKeyEvent: ((KeyEvent) -> Boolean)? = null
    private var onKeyEvent: ((KeyEvent) -> Boolean)? = null
    private var onOutsideClick: ((PointerEventType, PointerButton?) -> Unit)? = null
    /**
     * Volatile so the close flag written by close is seen by createRenderFrame and by each frame's
     * isAlive check.
     */
    @Volatile private var closed = false

    private val panelHandle: Long
    /**
     * A var because close zeroes it before detaching.
     */
    private var overlayHandle: Long
    private val directContext: DirectContext
    private var renderTarget: RenderTarget?
    private var width: Int
    private var height: Int
    private val hostScale: Float
    private val contentSize: IntSize

    private val windowInfo = object : WindowInfo {
        override val isWindowFocused: Boolean get() = true
        override val containerSize: IntSize get() = contentSize
    }
    private val scene: ComposeScene

    init {
        // Width comes from the high 32 bits of the packed size and height from the low 32; both
        // are clamped so a zero dimension becomes 1.
        width = (host.size() shr 32).toInt().coerceAtLeast(1)
        height = host.size().toInt().coerceAtLeast(1)
        hostScale = host.density()
        // Unpacks the host's content size with both halves clamped to 1; 0 by 300 becomes 1 by 300.
        contentSize = host.contentSize().let { cs ->
            IntSize(
                (cs shr 32).toInt().coerceAtLeast(1),
                cs.toInt().coerceAtLeast(1)
            )
        }

        // Create panel
        val ph = PopupNativeBridge.nativeCreatePanel(host.parentHandle(), -100_000, -100_000, width, height)
        // The panel starts at (-100000, -100000) until boundsInWindow sets its real frame; require
        // throws if the native call returned 0.
        require(ph != 0L) { "Failed to allocate popup NSPanel" }
        panelHandle = ph

        // Attach CAMetalLayer
        val contentView = PopupNativeBridge.nativeContentNsView(panelHandle)
        // The overlay is attached to the panel's content view, so drawing goes to this panel and
        // not to the host window.
        overlayHandle = NativeMetalBridge.nativeAttachOverlay(contentView)
        require(overlayHandle != 0L) { "Failed to attach popup CAMetalLayer" }

        // DirectContext with panel's own device/queue
        directContext = host.runLocked {
            // Created under the host lock, and closed under it again in close().
            DirectContext.makeMetal(
                NativeMetalBridge.nativeDevicePtr(overlayHandle),
                NativeMetalBridge.nativeQueuePtr(overlayHandle),
            )
        }

        // Given to composed content through LocalRenderTarget in setContent; close sets it to
        // null.
        renderTarget = object : RenderTarget {
            private val devicePtr: Long = NativeMetalBridge.nativeDevicePtr(overlayHandle)
            private val context: DirectContext = directContext
        }

        // The scene is sized to the host's content size, not the panel size. Each scene
        // invalidation asks the host to redraw, and each pointer icon change becomes a cursor code
        // through setLayerState.
        scene = CanvasLayersComposeScene(
            layerDensity,
            layerLayoutDirection,
            contentSize,
            host.coroutineContext(),
            object : PlatformContext.Empty() {
                override val windowInfo: WindowInfo get() = this@PopupSceneLayer.windowInfo
                override fun setPointerIcon(pointerIcon: PointerIcon) =
                    host.setLayerState(CursorTypeMapper.cursorTypeOf(pointerIcon))
            },
            { host.invalidate() },
        )

        // Sizes the overlay to the initial host size at the host scale factor.
        NativeMetalBridge.nativeResize(overlayHandle, width, height, hostScale)
        PopupNativeBridge.nativeSetEventCallback(panelHandle, PopupEventHandler())
        // Frames are bound under lock, the same key close() unregisters.
        host.bindLayer(lock) { createRenderFrame() }
        // The focusable constructor argument reaches the panel here; the focusable property setter
        // repeats this on later changes.
        PopupNativeBridge.nativeSetFocusable(panelHandle, focusable)
    }

    override var density: Density
        get() = layerDensity
        set(value) {
            layerDensity = value
            scene.density = value
        }

    override var layoutDirection: LayoutDirection
        get() = layerLayoutDirection
        set(value) {
            layerLayoutDirection = value
            scene.layoutDirection = value
        }

    override var boundsInWindow: IntRect
        get() = bounds
        set(bounds) {
            this.bounds = bounds
            // The origin is a packed offset added to the bounds; bounds left 100 with origin x 20
            // places the panel at x 120.
            val ow = host.originOffset()
            PopupNativeBridge.nativeSetFrameInWindow(
                panelHandle,
                bounds.left + IntOffset(ow).x,
                bounds.top + IntOffset(ow).y,
                bounds.width.coerceAtLeast(1),
                bounds.height.coerceAtLeast(1),
            )
            val nw = bounds.width.coerceAtLeast(1)
            val nh = bounds.height.coerceAtLeast(1)
            // The overlay is resized only when the clamped size changes, but the host is
            // invalidated on every set.
            if (nw != width || nh != height) {
                width = nw
                height = nh
                NativeMetalBridge.nativeResize(overlayHandle, nw, nh, hostScale)
            }
            host.invalidate()
        }

    override var compositionLocalContext: CompositionLocalContext?
        get() = localContext
        set(value) {
            // Read by the setContent lambda when it composes, which wraps content in this context
            // if it is non-null.
            localContext = value
        }

    override var scrimColor: Color?
        get() = scrim
        set(value) {
            scrim = value
        }

    override var focusable: Boolean = focusable
        set(focusable) {
            field = focusable
            PopupNativeBridge.nativeSetFocusable(panelHandle, focusable)
        }

    /**
     * Unregistering first stops the host from requesting frames. Then native callbacks are removed
     * and the cursor is reset to code 0. The scene and the DirectContext close before the native
     * overlay and panel are freed.
     */
    override fun close() {
        host.unregister(lock)
        closed = true
        PopupNativeBridge.nativeUninstallOutsideClickMonitor(panelHandle)
        PopupNativeBridge.nativeSetEventCallback(panelHandle, null)
        host.setLayerState(0)
        scene.close()
        renderTarget = null
        // Runs under the same host lock used when the context was created.
        host.runLocked { directContext.close() }
        // The handle is zeroed before detaching so createRenderFrame returns null afterwards.
        val oh = overlayHandle; overlayHandle = 0L
        NativeMetalBridge.nativeDetach(oh)
        PopupNativeBridge.nativeRelease(panelHandle)
    }

    override fun setContent(content: @Composable () -> Unit) {
        // Wraps content so LocalRenderTarget is provided inside the optional
        // compositionLocalContext.
        scene.setContent {
            val context = localContext
            val dataContent: @Composable () -> Unit = {
                CompositionLocalProvider(
                    LocalRenderTarget provides renderTarget,
                ) { content() }
            }
            if (context != null) CompositionLocalProvider(context) { dataContent() } else dataContent()
        }
        host.invalidate()
    }

    override fun setKeyEventListener(onPreviewKeyEvent: ((KeyEvent) -> Boolean)?, onKeyEvent: ((KeyEvent) -> Boolean)?) {
        this.onPreviewKeyEvent = onPreviewKeyEvent
        this.onKeyEvent = onKeyEvent
    }

    override fun setOutsidePointerEventListener(onOutsidePointerEvent: ((PointerEventType, PointerButton?) -> Unit)?) {
        onOutsideClick = onOutsidePointerEvent
        // A non-null listener installs the native outside-click monitor; null removes it.
        if (onOutsidePointerEvent != null) {
            PopupNativeBridge.nativeInstallOutsideClickMonitor(panelHandle, OutsideClickHandler())
        } else {
            PopupNativeBridge.nativeUninstallOutsideClickMonitor(panelHandle)
        }
    }

    /**
     * Subtracts the bounds origin; (150, 80) against (100, 50) gives (50, 30).
     */
    override fun calculateLocalPosition(positionInWindow: IntOffset): IntOffset =
        IntOffset(positionInWindow.x - bounds.left, positionInWindow.y - bounds.top)

    /**
     * Returns null after close, for a non-positive size or once the overlay handle is zeroed.
     * Otherwise it records the scene at the current width and height with a transparent clear
     * color.
     */
    private fun createRenderFrame(): PresentTarget? {
        if (closed) return null
        if (width <= 0 || height <= 0) return null
        if (overlayHandle == 0L) return null
        return PresentTarget(
            attachmentHandle = overlayHandle,
            directContext = directContext,
            picture = recordPicture(scene, width, height),
            clearColor = 0x00000000,
            isAlive = { !closed },
        )
    }

    /**
     * An instance is registered as the panel's event callback in init and cleared in close.
     */
    private inner class PopupEventHandler : PopupNativeBridge.EventCallback

    /**
     * An instance is handed to the native outside-click monitor when a listener is set.
     */
    private inner class OutsideClickHandler : PopupNativeBridge.OutsideClickCallback
}
