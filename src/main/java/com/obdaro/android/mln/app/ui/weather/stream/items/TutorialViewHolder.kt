/*
 * Binds a tutorial card to its presenter. The presenter fills in the title, message and button
 * text as string resource ids, and a tap on the button asks it to perform the action. When the
 * presenter requests the tutorial, the request goes to the acceptor with the card's context. The
 * tint colours the title and the button text.
 */
package com.obdaro.android.mln.app.ui.weather.stream.items

import android.view.View
import android.widget.Button
import android.widget.TextView

import com.obdaro.android.mln.R
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError
import com.ixrotor.android.mln.streams.adapter.LayoutViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.StreamRouter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook

/**
 * A tutorial card; its action goes to the acceptor given.
 */
class TutorialViewHolder(itemView: View, private val acceptor: StreamRouter.Acceptor) :
        PresentableViewHolder<TutorialPresenter.View, TutorialPresenter>(itemView), TutorialPresenter.View, StreamTintHook.Tintable {

    private val titleView = itemView.findViewWithError<TextView>(R.id.title)
    private val messageView = itemView.findViewWithError<TextView>(R.id.message)
    private val actionView = itemView.findViewWithError<Button>(R.id.button)

    init {
        // With no presenter bound, the tap does nothing.
        actionView.setOnClickListener { presenter?.performAction() }
    }

    /**
     * All three values are string resource ids, which is why the resource overloads of setText are
     * used.
     */
    override fun setTutorial(title: Int, message: Int, action: Int) {
        titleView.setText(title)
        messageView.setText(message)
        actionView.setText(action)
    }

    override fun request(tutorial: TutorialStreamData) {
        // The item view's context is passed so the acceptor can start whatever the route leads to
        // from this screen.
        acceptor.acceptRoute(itemView.context, tutorial)
    }

    /**
     * The message keeps its own colour; only the title and the action take the tint.
     */
    override fun setTint(tint: Int) {
        titleView.setTextColor(tint)
        actionView.setTextColor(tint)
    }

    /**
     * Each holder inflated from the tutorial layout gets the same acceptor.
     */
    class Factory(acceptor: StreamRouter.Acceptor) : LayoutViewHolderFactory<TutorialViewHolder>(
            R.layout.stream_tutorial, TutorialViewHolder::class.java, { TutorialViewHolder(it, acceptor) })
}
