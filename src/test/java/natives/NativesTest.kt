/*
 * Checks that NativeLibraryLoader reports success as a boolean, and what WindowHandleProvider
 * gives on Linux.
 */
package natives

import galridor.WindowHandleProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NativesTest {
    @Test
    fun loadReportsWhetherTheLibraryLoaded() {
        // No such resource or library exists, so the failure is logged and false is returned
        // instead of thrown.
        assertFalse(NativeLibraryLoader.load("no_such_library_here", javaClass))
        assertTrue(NativeLibraryLoader.load("jawt", javaClass))
    }

    @Test
    fun platformHandleIsZeroOnLinuxWithoutTheNativeBridge() {
        assertEquals(OperatingSystem.LINUX, OperatingSystem.current())
        // The test expects Linux, and expects 0 there for a provider built from 42.
        assertEquals(0L, WindowHandleProvider(42).platformHandle)
    }
}
