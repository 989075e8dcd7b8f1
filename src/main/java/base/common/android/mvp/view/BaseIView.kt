package base.common.android.mvp.view

import core.common.base.book.listener.StateListener
import core.common.base.rx.DisposableRegistry

/** The view side of a presenter: it keeps subscriptions and takes loading states. */
interface BaseIView : DisposableRegistry, StateListener
