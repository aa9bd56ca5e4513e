// An example window that does the host window's part for NativeView. Its NativeOperations stands
// in for the host window's native side: it moves, focuses and detaches nothing, it only prints each
// call it gets.
package example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import galridor.LocalNativeEmbedder
import galridor.NativeOperations
import galridor.NativeView
import galridor.NativeWindowHandle

/**
 * Each override returns the Unit of its println, so a call leaves only a line on standard output;
 * with GTK handles, NativeView's embedding calls focus, setBounds and detach but never
 * setCornerRadius.
 */
private object PrintingOperations : NativeOperations {
    override fun detach(handle: Long) = println("detach $handle")
    override fun focus(handle: Long) = println("focus $handle")
    override fun setBounds(handle: Long, x: Int, y: Int, viewWidth: Int, viewHeight: Int) =
        println("setBounds $handle x=$x y=$y width=$viewWidth height=$viewHeight")
    override fun setCornerRadius(handle: Long, radiusPx: Float) = println("setCornerRadius $handle $radiusPx")
}

/**
 * Wrapping the number as a GTK handle sends NativeView down its GTK path; on any operating system
 * other than Linux that path draws only an empty Box and prints nothing.
 */
private class GtkWidget(override val gtkWidgetHandle: Long) : NativeWindowHandle.GtkHandle

@Composable
private fun Embedded(handle: Long, width: Int, height: Int, colour: Color, label: String) {
    // Padding comes before size, so the reported bounds start 8 dp inside and span width by height
    // dp: at density 1 the first widget prints setBounds 1 x=8 y=8 width=240 height=100.
    NativeView(factory = { GtkWidget(handle) }, modifier = Modifier.padding(8.dp).size(width.dp, height.dp)) {
        Box(Modifier.fillMaxSize().background(colour).padding(8.dp)) {
            BasicText(label, style = TextStyle(color = Color.White))
        }
    }
}

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "NativeView example") {
        // Without this provider the embedder is null and all three views fall back to empty
        // placeholders that print nothing.
        CompositionLocalProvider(LocalNativeEmbedder provides PrintingOperations) {
            Column {
                Embedded(1, 240, 100, Color(0xFF1565C0), "GTK widget 1")
                // The Column stacks the padded views, so this one starts 8 + 100 + 8 + 8 = 124 dp
                // from the top.
                Embedded(2, 160, 60, Color(0xFF2E7D32), "GTK widget 2")
                // A zero handle gets the placeholder: it still takes 136 by 56 dp with its
                // padding, but its label and any native call are left out.
                Embedded(0, 120, 40, Color(0xFFC62828), "handle 0: not shown")
            }
        }
    }
}
