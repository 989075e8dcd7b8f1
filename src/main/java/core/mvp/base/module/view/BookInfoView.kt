package core.mvp.base.module.view

import base.common.android.mvp.view.BaseIView

/** The book-info sheet; it observes the presenter's flows itself. */
interface BookInfoView : BaseIView
