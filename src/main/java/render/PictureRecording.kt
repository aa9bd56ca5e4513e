/*
 * Renders a ComposeScene into a Skia Picture bounded by width and height, recording draw calls
 * instead of drawing to a surface.
 */
package render

import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.scene.ComposeScene
import org.jetbrains.skia.Picture
import org.jetbrains.skia.PictureRecorder
import org.jetbrains.skia.Rect

fun recordPicture(
    composition: ComposeScene,
    width: Int,
    height: Int,
    nanos: Long = System.nanoTime(),
): Picture {
    val recorder = PictureRecorder()
    val sceneCanvas = recorder.beginRecording(Rect.makeWH(width.toFloat(), height.toFloat()))
    val composeCanvas = sceneCanvas.asComposeCanvas()
    // nanos is the frame time; by default it is read when recordPicture is called.
    composition.render(composeCanvas, nanos)
    return recorder.finishRecordingAsPicture()
}
