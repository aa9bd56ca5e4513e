package natives

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.logging.Logger

/**
 * Loads the project's native libraries. A library is looked for as a resource of its owner class
 * first, then on java.library.path; a failure is logged and reported as false, never thrown.
 */
object NativeLibraryLoader {
    private val logger: Logger = Logger.getLogger("natives.NativeLibraryLoader")
    private val loaded = mutableSetOf<String>()

    @Synchronized
    fun load(name: String, owner: Class<*>): Boolean {
        if (name in loaded) return true
        val fileName = System.mapLibraryName(name)
        try {
            val resource = owner.getResourceAsStream("/$fileName")
            if (resource != null) {
                val file = File.createTempFile(name, fileName)
                file.deleteOnExit()
                resource.use { Files.copy(it, file.toPath(), StandardCopyOption.REPLACE_EXISTING) }
                System.load(file.absolutePath)
            } else {
                System.loadLibrary(name)
            }
        } catch (e: Throwable) {
            logger.warning("Native library $name could not be loaded: $e")
            return false
        }
        loaded += name
        return true
    }
}
