package mvp.lib.core.base.view

import base.common.android.mvp.view.BaseIView

/** The OPDS screens' view; they load through their view models and need no callback here. */
interface OpdsView : BaseIView
