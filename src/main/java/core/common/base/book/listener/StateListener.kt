package core.common.base.book.listener

/** Told of loading-state changes (for instance STATE_SUCCESS, content shown). */
interface StateListener {
    fun setLoadingState(state: Int)
}
