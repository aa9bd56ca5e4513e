/*
 * Turns a Compose PointerIcon into an integer cursor code. It first compares the icon with four
 * built-in icons, then calls a public getCursor method through reflection and maps the AWT cursor
 * type it returns. An unknown type, a non-Cursor result or any reflection failure gives 0.
 * Opposite directions share a code, so N and S resize both give 10.
 */
package cursor

import androidx.compose.ui.input.pointer.PointerIcon

object CursorTypeMapper {

    fun cursorTypeOf(icon: PointerIcon): Int {
        // Fast path: known singleton objects
        if (icon == PointerIcon.Default) return 0
        if (icon == PointerIcon.Text) return 1
        if (icon == PointerIcon.Hand) return 2
        if (icon == PointerIcon.Crosshair) return 3

        // Reflect into the icon's AWT cursor via getCursor()
        return runCatching {
            val getCursor = icon.javaClass.getMethod("getCursor")
            // This return 0 exits cursorTypeOf itself, because runCatching's block is inlined;
            // runCatching also turns a thrown getMethod or invoke into 0.
            val awtCursor = getCursor.invoke(icon) as? java.awt.Cursor ?: return 0
            when (awtCursor.type) {
                java.awt.Cursor.HAND_CURSOR -> 2
                java.awt.Cursor.TEXT_CURSOR -> 1
                java.awt.Cursor.CROSSHAIR_CURSOR -> 3
                java.awt.Cursor.WAIT_CURSOR -> 4
                java.awt.Cursor.MOVE_CURSOR -> 5
                java.awt.Cursor.N_RESIZE_CURSOR,
                java.awt.Cursor.S_RESIZE_CURSOR -> 10
                java.awt.Cursor.E_RESIZE_CURSOR,
                java.awt.Cursor.W_RESIZE_CURSOR -> 9
                java.awt.Cursor.NE_RESIZE_CURSOR,
                java.awt.Cursor.SW_RESIZE_CURSOR -> 11
                java.awt.Cursor.NW_RESIZE_CURSOR,
                java.awt.Cursor.SE_RESIZE_CURSOR -> 12
                else -> 0
            }
        }.getOrDefault(0)
    }
}
