package scene

import androidx.compose.runtime.Recomposer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import java.lang.reflect.Proxy
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Test

class TaoPopupSceneLayerWindowsTest {
    @Test
    fun closingBeforeTheFirstFrameReleasesNoPanel() {
        // The host records each call; its directContext is only read when a frame is drawn.
        val calls = mutableListOf<String>()
        val host = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SkiaLayerHost::class.java)) { _, method, _ ->
            calls += method.name
            when (method.name) {
                "size", "contentSize", "parentHandle", "originOffset" -> 0L
                "density" -> 1f
                "coroutineContext" -> EmptyCoroutineContext
                else -> null
            }
        } as SkiaLayerHost
        val layer = TaoPopupSceneLayerWindows(host, Density(1f), LayoutDirection.Ltr, true, Recomposer(EmptyCoroutineContext))

        // No panel exists yet, so no native call may be made: here any would throw, as the
        // popup library is missing.
        layer.close()
        assertEquals(listOf("present", "beginFrame", "unregister"), calls.takeLast(3))
    }
}
