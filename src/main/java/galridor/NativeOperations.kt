package galridor

interface NativeOperations {

    fun detach(handle: Long)

    /** Move keyboard focus to the native view */
    fun focus(handle: Long)

    fun setBounds(handle: Long, x: Int, y: Int, viewWidth: Int, viewHeight: Int)

    /** Round the native view's corners to [radiusPx]. */
    fun setCornerRadius(handle: Long, radiusPx: Float)

    /** Runs [block]; by default directly on the calling thread. */
    fun runOnMainThread(block: () -> Unit) {
        // This runs synchronously, so an exception from block propagates to the caller.
        block()
    }
}
