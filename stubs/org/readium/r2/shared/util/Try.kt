// Stand-in for Readium 2.x (org.readium.r2.shared.util): Try, a success value or a failure exception.
package org.readium.r2.shared.util

sealed class Try<out S, out F : Throwable> {

    class Success<out S>(val value: S) : Try<S, Nothing>()

    class Failure<out F : Throwable>(val exception: F) : Try<Nothing, F>()

    companion object {
        fun <S> success(success: S): Try<S, Nothing> = Success(success)
        fun <F : Throwable> failure(failure: F): Try<Nothing, F> = Failure(failure)
    }

    val isSuccess: Boolean get() = this is Success
    val isFailure: Boolean get() = this is Failure

    fun getOrThrow(): S = when (this) {
        is Success -> value
        is Failure -> throw exception
    }

    fun getOrNull(): S? = (this as? Success)?.value

    fun exceptionOrNull(): F? = (this as? Failure)?.exception

    inline fun <R> map(transform: (S) -> R): Try<R, F> = when (this) {
        is Success -> Success(transform(value))
        is Failure -> this
    }

    inline fun <F2 : Throwable> mapFailure(transform: (F) -> F2): Try<S, F2> = when (this) {
        is Success -> this
        is Failure -> Failure(transform(exception))
    }

    inline fun <R> flatMap(transform: (S) -> Try<R, @UnsafeVariance F>): Try<R, F> = when (this) {
        is Success -> transform(value)
        is Failure -> this
    }

    inline fun getOrElse(onFailure: (F) -> @UnsafeVariance S): S = when (this) {
        is Success -> value
        is Failure -> onFailure(exception)
    }

    inline fun onSuccess(action: (S) -> Unit): Try<S, F> {
        if (this is Success) action(value)
        return this
    }

    inline fun onFailure(action: (F) -> Unit): Try<S, F> {
        if (this is Failure) action(exception)
        return this
    }
}
