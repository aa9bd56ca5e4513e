/*
 * Calls reportUnavailable three times and expects a single WARNING record on the named logger, so
 * repeat calls must stay quiet.
 */
package almeLin

import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.Assert.assertEquals
import org.junit.Test

class ReportUnavailableTest {
    @Test
    fun warnsOnlyOnce() {
        val warnings = mutableListOf<LogRecord>()
        val logger = Logger.getLogger("dev.obriria.window.tao.nativeView")
        val handler = object : Handler() {
            // Only WARNING records are counted, so messages at other levels from the same logger
            // don't change the total.
            override fun publish(record: LogRecord) { if (record.level == Level.WARNING) warnings += record }
            override fun flush() {}
            override fun close() {}
        }
        logger.addHandler(handler)
        try {
            repeat(3) { reportUnavailable() }
        } finally {
            // Removing the handler in finally keeps it from collecting records in later tests,
            // even if a call throws.
            logger.removeHandler(handler)
        }
        assertEquals(1, warnings.size)
    }
}
