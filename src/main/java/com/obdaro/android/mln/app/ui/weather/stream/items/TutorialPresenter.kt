package com.obdaro.android.mln.app.ui.weather.stream.items

import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

/**
 * Shows a tutorial card; its action button asks for the tutorial's action.
 */
class TutorialPresenter(private val tutorial: TutorialStreamData) : ListPresenter<TutorialPresenter.View> {

    interface View {
        fun setTutorial(title: Int, message: Int, action: Int)
        fun request(tutorial: TutorialStreamData)
    }

    /**
     * Held weakly so the presenter doesn't keep a recycled view holder alive. The view is null
     * once detached.
     */
    private var view by WeakRef<View>(null)

    override fun attachView(view: View) {
        this.view = view
        view.setTutorial(tutorial.title, tutorial.message, tutorial.action)
    }

    override fun detach() {
        view = null
    }

    override fun getViewType(): Class<View> = View::class.java

    fun performAction() {
        // Does nothing while detached.
        view?.request(tutorial)
    }

    /**
     * Takes the one tutorial it is made for.
     */
    class Factory(private val tutorial: TutorialStreamData) :
            StreamAdapter.PresenterFactory<TutorialStreamData, View, TutorialPresenter> {

        /**
         * Matches by identity, so each factory takes only the one card it was made with, never an
         * equal copy.
         */
        override fun canCreate(data: TutorialStreamData) = data === tutorial

        override fun createPresenter(data: TutorialStreamData) = TutorialPresenter(data)
    }
}
