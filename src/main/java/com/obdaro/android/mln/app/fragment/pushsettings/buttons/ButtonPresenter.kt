/*
 * Presents one ButtonData row in a stream list: attaching a view sets its label from the data, and
 * press() forwards the data's purpose to the view attached at that moment. The Factory accepts any
 * ButtonData.
 */
package com.obdaro.android.mln.app.fragment.pushsettings.buttons

import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

/**
 * Shows a settings button; pressing it asks for what the button is for.
 */
class ButtonPresenter(private val data: ButtonData) : ListPresenter<ButtonPresenter.View> {

    interface View {
        fun setText(text: String)
        fun request(purpose: ButtonData.Purpose)
    }

    /**
     * Held through the WeakRef delegate and cleared on detach, so press() does nothing once no
     * view is attached.
     */
    private var view by WeakRef<View>(null)

    override fun attachView(view: View) {
        this.view = view
        view.setText(data.text)
    }

    override fun detach() {
        view = null
    }

    override fun getViewType(): Class<View> = View::class.java

    fun press() {
        view?.request(data.purpose)
    }

    class Factory : StreamAdapter.PresenterFactory<ButtonData, View, ButtonPresenter> {

        override fun canCreate(data: ButtonData) = true

        override fun createPresenter(data: ButtonData) = ButtonPresenter(data)
    }
}
