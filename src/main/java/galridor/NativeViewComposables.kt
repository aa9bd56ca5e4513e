/*
 * Holds one shared composable lambda whose body emits no UI.
 */
package galridor

import androidx.compose.runtime.Composable

object NativeViewComposables {

    val nativeViewContent: @Composable () -> Unit = {}
}
