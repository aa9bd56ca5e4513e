/*
 * Records a composed scene through recordPicture, replays the picture onto a fresh raster surface
 * and reads the pixels back to check what was drawn and where.
 */
package render

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.Surface
import org.junit.Assert.assertEquals
import org.junit.Test

class RecordPictureTest {
    @Test
    fun recordsTheSceneAtItsSize() {
        val scene = CanvasLayersComposeScene(
            Density(1f), LayoutDirection.Ltr, IntSize(40, 40), Dispatchers.Unconfined, PlatformContext.Empty(),
        )
        // At density 1 the 10 dp box covers pixels 0..9 in each direction of the 40 by 40 scene.
        scene.setContent { Box(Modifier.size(10.dp).background(Color.Blue)) }
        val picture = recordPicture(scene, 40, 40)
        // The scene is closed before the picture is replayed, so the test also shows the picture
        // doesn't need the scene to stay open.
        scene.close()
        val surface = Surface.makeRasterN32Premul(40, 40)
        surface.canvas.drawPicture(picture)
        val pixels = org.jetbrains.skia.Bitmap.makeFromImage(surface.makeImageSnapshot())
        assertEquals(Color.Blue.toArgb(), pixels.getColor(5, 5))
        // Point (20, 20) lies outside the 10 px square and nothing else covers it, so the test
        // expects 0 there.
        assertEquals(0, pixels.getColor(20, 20))
    }
}
