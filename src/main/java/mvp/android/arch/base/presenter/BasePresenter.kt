package mvp.android.arch.base.presenter

/**
 * Holds the view a screen attaches while it is shown. The bases attach themselves through a
 * star-projected presenter, so attachView takes any object and keeps it as V.
 */
abstract class BasePresenter<V> {

    var view: V? = null
        private set

    @Suppress("UNCHECKED_CAST")
    fun attachView(view: Any) {
        this.view = view as V
    }

    fun detachView() {
        view = null
    }
}
