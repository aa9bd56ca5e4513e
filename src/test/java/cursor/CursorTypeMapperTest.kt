/*
 * Checks that CursorTypeMapper.cursorTypeOf turns Compose pointer icons into integer codes, both
 * for the predefined icons and for icons wrapping an AWT cursor.
 */
package cursor

import androidx.compose.ui.input.pointer.PointerIcon
import java.awt.Cursor
import org.junit.Assert.assertEquals
import org.junit.Test

class CursorTypeMapperTest {
    @Test
    fun knownIconsHaveTheirCodes() {
        assertEquals(0, CursorTypeMapper.cursorTypeOf(PointerIcon.Default))
        assertEquals(1, CursorTypeMapper.cursorTypeOf(PointerIcon.Text))
        assertEquals(2, CursorTypeMapper.cursorTypeOf(PointerIcon.Hand))
        assertEquals(3, CursorTypeMapper.cursorTypeOf(PointerIcon.Crosshair))
    }

    /**
     * AWT cursors map by their type constant, and both ends of one resize axis share a code: N and
     * S both give 10, NE and SW both 11.
     */
    @Test
    fun awtCursorsMapByTypeAndBothEndsOfAResizeAxisShareACode() {
        val expected = mapOf(
            Cursor.WAIT_CURSOR to 4, Cursor.MOVE_CURSOR to 5,
            Cursor.N_RESIZE_CURSOR to 10, Cursor.S_RESIZE_CURSOR to 10,
            Cursor.E_RESIZE_CURSOR to 9, Cursor.W_RESIZE_CURSOR to 9,
            Cursor.NE_RESIZE_CURSOR to 11, Cursor.SW_RESIZE_CURSOR to 11,
            Cursor.NW_RESIZE_CURSOR to 12, Cursor.SE_RESIZE_CURSOR to 12,
            Cursor.DEFAULT_CURSOR to 0,
        )
        for ((type, code) in expected) {
            // The message names the AWT type constant, so a failure shows which entry of the map
            // is wrong.
            assertEquals("AWT cursor $type", code, CursorTypeMapper.cursorTypeOf(PointerIcon(Cursor(type))))
        }
    }
}
