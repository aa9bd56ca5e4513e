package natives

/** The operating system this JVM runs on, read from `os.name`. */
enum class OperatingSystem {
    WINDOWS,
    MACOS,
    LINUX,
    OTHER;

    companion object {
        fun current(): OperatingSystem {
            val name = System.getProperty("os.name").orEmpty().lowercase()
            return when {
                name.startsWith("windows") -> WINDOWS
                name.startsWith("mac") -> MACOS
                name.startsWith("linux") -> LINUX
                else -> OTHER
            }
        }
    }
}
