/*
 * Binds BasePresenter to OpdsView and adds no behaviour of its own.
 */
package mvp.lib.core.base.presenter

import mvp.android.arch.base.presenter.BasePresenter
import mvp.lib.core.base.view.OpdsView

class OpdsBookDetailPresenter : BasePresenter<OpdsView>()
