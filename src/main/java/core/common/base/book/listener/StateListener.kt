package core.common.base.book.listener

/** Told of loading-state changes (for instance 1006, content shown). */
interface StateListener {
    fun setLoadingState(state: Int)
}
