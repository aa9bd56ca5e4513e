/*
 * Drives NativeView in an offscreen scene of 100 by 100 px at density 2, with a recorder standing
 * in for the native side. One test follows a GTK view through focus, placement, redraw, update and
 * teardown; the other checks that each placeholder case keeps its layout size and makes no native
 * call.
 */
package galridor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class NativeViewTest {
    /** The host's native side, played by the test: it records each call. */
    private class RecordingOperations : NativeOperations {
        /**
         * Calls are kept as strings in call order, so tests compare whole sequences, including
         * which call comes last.
         */
        val calls = mutableListOf<String>()
        override fun detach(handle: Long) { calls += "detach $handle" }
        override fun focus(handle: Long) { calls += "focus $handle" }
        override fun setBounds(handle: Long, x: Int, y: Int, viewWidth: Int, viewHeight: Int) {
            calls += "setBounds $handle $x $y $viewWidth $viewHeight"
        }
        override fun setCornerRadius(handle: Long, radiusPx: Float) { calls += "setCornerRadius $handle $radiusPx" }
    }

    private class Widget(override val gtkWidgetHandle: Long) : NativeWindowHandle.GtkHandle {
        var disposed = false
        override fun dispose() { disposed = true }
    }

    /**
     * With null operations no provider is set, so LocalNativeEmbedder stays at its null default.
     */
    private fun scene(operations: NativeOperations?, content: @Composable () -> Unit) =
        ImageComposeScene(100, 100, Density(2f)) {
            if (operations == null) content()
            else CompositionLocalProvider(LocalNativeEmbedder provides operations) { content() }
        }

    @Test
    fun gtkViewIsFocusedPlacedDrawnUpdatedAndDetached() {
        val operations = RecordingOperations()
        val widget = Widget(7)
        val updated = mutableListOf<NativeWindowHandle>()
        val x = mutableStateOf(5.dp)
        val shift = mutableStateOf(0.dp)
        val scene = scene(operations) {
            Box(Modifier.offset(shift.value, 0.dp)) {
                NativeView(
                    factory = { widget },
                    modifier = Modifier.offset(x.value - shift.value, 10.dp).size(20.dp, 10.dp),
                    update = { updated += it },
                ) {
                    Box(Modifier.fillMaxSize().background(Color.Red))
                }
            }
        }
        val image = scene.render()
        // Offset 5 by 10 dp and size 20 by 10 dp at density 2 give x 10, y 20, width 40 and height
        // 20; focus comes first from the embedding's effect.
        assertEquals(listOf("focus 7", "setBounds 7 10 20 40 20"), operations.calls)
        // update runs after every recomposition, so it may see the handle more than once, but only
        // ever the one handle.
        assertEquals(listOf<NativeWindowHandle>(widget), updated.distinct())
        // Pixel (30, 30) falls inside 10..50 by 20..40, so the red content shows there even though
        // the embedding clears its area first.
        assertEquals(Color.Red.toArgb(), Bitmap.makeFromImage(image).getColor(30, 30))

        // Re-laid out at the same window bounds: the parent moves right, the view left.
        shift.value = 3.dp
        scene.render()
        // The parent moves 3 dp right and the view 3 dp left, so its window position stays at 5 dp
        // and the unchanged bounds send nothing.
        assertEquals(2, operations.calls.size)

        x.value = 15.dp
        scene.render()
        scene.render()
        // At 15 dp the view moves to 30 px; the second render sees the same bounds, so only one
        // new setBounds is added.
        assertEquals(listOf("focus 7", "setBounds 7 10 20 40 20", "setBounds 7 30 20 40 20"), operations.calls)

        scene.close()
        // Closing the scene runs the dispose effects: the embedding detaches the handle, and
        // NativeView disposes the handle from its factory.
        assertEquals("detach 7", operations.calls.last())
        assertEquals(true, widget.disposed)
    }

    @Test
    fun placeholderMakesNoNativeCallButKeepsItsSize() {
        // Two placeholder cases: a zero handle with an embedder, and a non-zero handle without
        // one.
        for ((operations, handle) in listOf(RecordingOperations() to 0L, null to 3L)) {
            var size = IntSize.Zero
            val scene = scene(operations) {
                Box(Modifier.onSizeChanged { size = it }) {
                    NativeView(factory = { Widget(handle) }, modifier = Modifier.size(30.dp, 15.dp))
                }
            }
            scene.render()
            scene.close()
            // 30 by 15 dp at density 2 is 60 by 30 px, so the placeholder keeps the requested
            // size.
            assertEquals(IntSize(60, 30), size)
            assertEquals(emptyList<String>(), operations?.calls ?: emptyList<String>())
        }
    }
}
