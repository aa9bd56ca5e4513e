/*
 * Hosts a Compose scene in a native macOS overlay view placed in the host's parent view, and draws
 * it through a Metal layer and a Skia Metal context. attach creates the overlay view and registers
 * a frame producer and a key filter with the host, both under the lock key. The first applyFrame
 * then builds the Metal layer, the Skia context and the scene, and replays content that was set
 * earlier. Later frames move and resize the overlay on the main thread. detach removes the host
 * registrations and closes the scene and context, but keeps the content so that a later attach
 * shows it again.
 */
package almeLin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.scene.PlatformLayersComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.IntSize
import cursor.CursorTypeMapper
import dev.obriria.window.tao.ffi.NativeMetalBridge
import dev.obriria.window.tao.ffi.NativeTaoMacOsNativeViewBridge
import galridor.NativeOperations
import org.jetbrains.skia.DirectContext
import render.LocalRenderTarget
import render.DeviceContextCache
import render.PaintDelegate
import render.recordPicture
import render.PresentTarget
import render.RenderTarget
import scene.LayerHost
import scene.PopupSceneLayer
import kotlin.coroutines.CoroutineContext

class NativeViewOverlayController(
    private val operations: NativeOperations,
    private val host: LayerHost
) {
    /**
     * Read once when the controller is built, then used for the scene's Density and for every
     * Metal resize.
     */
    private val density = host.density()

    /**
     * Overlay size and position in host coordinates, written only by applyFrame; a zero width or
     * height makes createRenderFrame return null.
     */
    private var width = 0
    private var height = 0
    private var originX = 0
    private var originY = 0

    // Host size seen from the overlay's origin, never smaller than 1x1
    private val windowInfo = object : WindowInfo {
        override val isWindowFocused: Boolean get() {
            return true
        }
        override val containerSize: IntSize get() {
            val hostSize = host.size()
            // host.size packs width into the high 32 bits and height into the low 32, so 800x600
            // arrives as (800 shl 32) or 600.
            val hostWidth = (hostSize shr 32).toInt()
            val hostHeight = (hostSize and 0xFFFFFFFFL).toInt()

            // An origin past the host edge would go negative, for example 800 - 900 = -100, so the
            // result is clamped to 1.
            val localWidth = (hostWidth - originX).coerceAtLeast(1)
            val localHeight = (hostHeight - originY).coerceAtLeast(1)

            return IntSize(localWidth, localHeight)
        }
    }

    // Forwards to the host but reports the overlay's origin as its offset
    private val hostDelegate = object : LayerHost {
        override fun parentHandle(): Long = host.parentHandle()

        override fun density(): Float = host.density()

        override fun size(): Long = host.size()

        override fun coroutineContext(): CoroutineContext = host.coroutineContext()

        // Packs the origin the same way; masking y keeps a negative y from filling the high bits
        // that hold x.
        override fun originOffset(): Long = (originX.toLong() shl 32) or (originY.toLong() and 0xFFFFFFFFL)

        override fun invalidate() {
            host.invalidate()
        }

        override fun bindLayer(key: Any, block: () -> PresentTarget?) {
            host.bindLayer(key, block)
        }

        override fun addFilter(key: Any, filter: (KeyEvent) -> Boolean) {
            host.addFilter(key, filter)
        }

        override fun unregister(key: Any) {
            host.unregister(key)
        }

        override fun detach(key: Any) {
            host.detach(key)
        }

        override fun setLayerState(state: Int) {
            host.setLayerState(state)
        }

        override fun contentSize(): Long = host.contentSize()

        override fun <T> runLocked(block: () -> T): T = host.runLocked(block)
    }
    private var overlayHandle = 0L
    private var metalLayerHandle = 0L
    private var skiaContext: DirectContext? = null
    private var composition: ComposeScene? = null
    /**
     * Set by detach and cleared by attach; isAlive closures of frames already handed to the host
     * read it, and volatile makes each write visible across threads.
     */
    @Volatile private var disposed = false
    private val keyedBounds = mutableMapOf<Any, IntArray>()
    /**
     * Content set while no scene exists; the scene-building branch of applyFrame consumes it.
     */
    private var pendingContent: (@Composable () -> Unit)? = null
    // The content last set, kept so that a re-attach shows it again.
    private var currentContent: (@Composable () -> Unit)? = null
    /**
     * Chooses the applyFrame branch: false means the next frame builds the Metal layer, context
     * and scene.
     */
    private var attached = false
    /**
     * Only the latest setFrame made before attach is kept.
     */
    private var pendingFrame: IntArray? = null
    /**
     * The unchanged-frame test in applyFrame compares these only once attached is true.
     */
    private var lastX = Int.MIN_VALUE
    private var lastY = Int.MIN_VALUE

    /**
     * Cleared on detach, so content composed after a re-attach gets a target for the new layer and
     * context.
     */
    private val renderTargetCache = DeviceContextCache()

    /**
     * Serves as the identity key for every host registration, here and in detach.
     */
    private val lock = Any()

    fun attach() {
        // While an overlay view exists, a repeated attach does nothing.
        if (overlayHandle != 0L) return
        // A re-attach after detach builds a new Metal layer and composition on its first frame.
        disposed = false
        overlayHandle = NativeTaoMacOsNativeViewBridge.nativeCreateOverlay(host.parentHandle())
        require(overlayHandle != 0L) { "Failed to create overlay NSView" }

        NativeTaoMacOsNativeViewBridge.nativeSetOverlayCallback(overlayHandle, OverlayCallback())
        // The host asks for frames through createRenderFrame, which yields null until the scene
        // and context exist.
        host.bindLayer(lock) { createRenderFrame() }

        host.addFilter(lock) { event ->
            val comp = composition
            // A key event is consumed only when a scene exists and the overlay view is first
            // responder; returning false leaves it to the host.
            if (comp != null && NativeTaoMacOsNativeViewBridge.nativeIsFirstResponder(overlayHandle)) {
                comp.sendKeyEvent(event)
                true
            } else {
                false
            }
        }

        // Replays a queued frame, which builds the scene. With none queued, as after a re-attach,
        // the scene waits for the next setFrame.
        pendingFrame?.let { applyFrame(it[0], it[1], it[2], it[3]) }
        pendingFrame = null
    }

    fun setFrame(x: Int, y: Int, w: Int, h: Int) {
        if (overlayHandle == 0L) {
            pendingFrame = intArrayOf(x, y, w, h)
            return
        }
        applyFrame(x, y, w, h)
    }

    private fun applyFrame(x: Int, y: Int, w: Int, h: Int) {
        // Skips repeats: with x=10, y=20, w=300, h=200 already applied, the same call returns at
        // once.
        if (attached && x == lastX && y == lastY && w == width && h == height) return

        // Captured so that the main-thread block uses the values of this call.
        val handle = overlayHandle

        if (attached) {
            val metalLayer = metalLayerHandle
            val comp = composition
            // Worked out before width and height are overwritten below, so the scene is resized
            // only when the size really changed.
            val sizeChanged = w != width || h != height
            // The fields are updated after this call, not inside the block.
            operations.runOnMainThread {
                NativeTaoMacOsNativeViewBridge.nativeSetOverlayFrame(handle, x, y, w, h)

                if (metalLayer != 0L) {
                    NativeMetalBridge.nativeResize(metalLayer, w, h, density)
                }

                if (sizeChanged) {
                    comp?.size = IntSize(w, h)
                }
            }
            lastX = x
            lastY = y
            originX = x
            originY = y
            width = w
            height = h

            host.invalidate()
        } else {
            // The first frame sets the native frame on the calling thread and then builds
            // everything for it.
            NativeTaoMacOsNativeViewBridge.nativeSetOverlayFrame(handle, x, y, w, h)

            lastX = x
            lastY = y
            originX = x
            originY = y
            width = w
            height = h
            attached = true

            // The layer's device and queue pointers feed DirectContext.makeMetal, which runs
            // inside host.runLocked.
            metalLayerHandle = NativeMetalBridge.nativeAttachOverlay(overlayHandle)
            require(metalLayerHandle != 0L) { "Failed to attach overlay CAMetalLayer" }
            skiaContext = host.runLocked { DirectContext.makeMetal(
                NativeMetalBridge.nativeDevicePtr(metalLayerHandle),
                NativeMetalBridge.nativeQueuePtr(metalLayerHandle)
            ) }

            // Gives the scene the overlay-relative window info and turns pointer icons into host
            // layer states through CursorTypeMapper.
            val platformContext = object : PlatformContext.Empty() {
                override val windowInfo: WindowInfo get() {
                    return this@NativeViewOverlayController.windowInfo
                }
                override fun setPointerIcon(pointerIcon: PointerIcon) {
                    host.setLayerState(CursorTypeMapper.cursorTypeOf(pointerIcon))
                }
            }

            // Popup layers get hostDelegate, so they see the overlay origin as their offset; scene
            // invalidations go to the host.
            composition = PlatformLayersComposeScene(
                Density(density),
                LayoutDirection.Ltr,
                IntSize(width, height),
                host.coroutineContext(),
                PaintDelegate(platformContext) { layerDensity, layoutDirection, focusable, context ->
                    PopupSceneLayer(hostDelegate, layerDensity, layoutDirection, focusable, context)
                },
                invalidate = { host.invalidate() }
            )

            pendingContent?.let {
                composition?.setContent(it)
                pendingContent = null
            }

            // The Metal layer is sized only after the scene exists, using the same width, height
            // and density.
            NativeMetalBridge.nativeResize(metalLayerHandle, width, height, density)

            host.invalidate()
        }
    }

    fun setContent(content: @Composable () -> Unit) {
        // obtainRenderTarget runs whenever the wrapper composes, so content always reads the
        // target for the current layer through LocalRenderTarget.
        val wrapped: @Composable () -> Unit = {
                CompositionLocalProvider(
                    LocalRenderTarget.provides(
                        obtainRenderTarget()
                    )
                ) {
                    content()
                }
        }
        currentContent = wrapped
        if (composition != null) {
            composition?.setContent(wrapped)
        } else {
            pendingContent = wrapped
        }
        host.invalidate()
    }

    /**
     * The cache is asked with the current layer handle and Skia context, and OverlayRenderTarget
     * is built when needed.
     */
    private fun obtainRenderTarget(): RenderTarget? =
        renderTargetCache.getOrCreate(metalLayerHandle, skiaContext) { devicePtr, context ->
            OverlayRenderTarget(devicePtr, context, this)
        }

    private fun createRenderFrame(): PresentTarget? {
        // Returns null while detached, before the scene and context exist, at zero size or without
        // a Metal layer; the host then gets no frame.
        if (disposed) return null
        val ctx = skiaContext ?: return null
        val comp = composition ?: return null
        if (width == 0 || height == 0) return null
        val handle = this.metalLayerHandle.takeIf { it != 0L } ?: return null
        // The scene is recorded at the current width and height onto a fully transparent clear
        // colour.
        return PresentTarget(
            attachmentHandle = handle,
            directContext = ctx,
            picture = recordPicture(comp, width, height),
            clearColor = 0x00000000,
            // A frame of an earlier attach stays dead once detach has replaced its composition.
            isAlive = { !disposed && composition === comp }
        )
    }

    fun detach() {
        // Registrations are removed first so that no new frames or key events arrive. disposed
        // then kills frames still in flight, and the scene, Skia context, Metal layer and view are
        // released in that order.
        if (overlayHandle == 0L) return
        host.unregister(lock)
        host.detach(lock)

        disposed = true
        attached = false
        composition?.close()
        composition = null
        // Replayed into the composition that the next attach builds.
        pendingContent = currentContent
        renderTargetCache.clear()

        val ctx = skiaContext
        skiaContext = null
        // The context is closed under host.runLocked, as it was created.
        ctx?.let { host.runLocked { it.close() } }
        val handle = metalLayerHandle
        metalLayerHandle = 0L
        if (handle != 0L) {
            NativeMetalBridge.nativeDetach(handle)
        }
        NativeTaoMacOsNativeViewBridge.nativeReleaseOverlay(overlayHandle)
        // Zeroing the handle lets a later attach create a new overlay.
        overlayHandle = 0L
    }

    private inner class OverlayCallback : NativeTaoMacOsNativeViewBridge.OverlayCallback {}

    /**
     * Built by the render-target cache from the device pointer and Skia context, and handed to
     * content through LocalRenderTarget.
     */
    class OverlayRenderTarget(
        private val devicePtr: Long,
        private val context: DirectContext,
        private val controller: NativeViewOverlayController
    ) : RenderTarget

    companion object {
        private val EMPTY_FLOATS = FloatArray(0)
    }
}
