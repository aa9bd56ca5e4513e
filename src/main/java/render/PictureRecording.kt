package render

import canvas.toComposeCanvas
import scene.Composition
import org.jetbrains.skia.Picture
import org.jetbrains.skia.PictureRecorder
import org.jetbrains.skia.Rect

/**
 * Records one frame at time nanos, which defaults to the moment of the call, into a
 * width-by-height picture.
 */
fun recordPicture(
    composition: Composition,
    width: Int,
    height: Int,
    nanos: Long = System.nanoTime(),
): Picture {
    val recorder = PictureRecorder()
    val sceneCanvas = recorder.beginRecording(Rect.makeWH(width.toFloat(), height.toFloat()))
    val composeCanvas = sceneCanvas.toComposeCanvas()
    composition.renderFrame(composeCanvas, nanos)
    return recorder.finishRecordingAsPicture()
}
