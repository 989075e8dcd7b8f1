package core.common.base.rx

import io.reactivex.disposables.Disposable

/** Keeps the subscriptions a screen or helper must dispose of when it goes away. */
interface DisposableRegistry {
    fun addDisposable(disposable: Disposable)
}
