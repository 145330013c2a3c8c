/*
 * Searches weather channels by name and adds the chosen channel to the user's locations through
 * the push weather manager. search cancels any earlier lookup and fills the list through show. The
 * results field stays in step with the list, so choose gets the clicked channel. When the parent
 * is the weather customization fragment, choosing reloads its lists and cancelling calls its
 * popSearch.
 */
package com.obdaro.android.mln.app.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.fragment.pushsettings.PushCustomizationFragment
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * A dialog that searches the weather channels by name or postal code and adds the one chosen to
 * the user's weather locations, followed for alerts when asked to. Hosted by the weather
 * customization list, which it has reload its lists once a location is added.
 */
class WeatherSearchFragment : DialogFragment() {

    /**
     * Read from the arguments; false when there are none.
     */
    private var subscribe = false
    private var search: Subscription? = null
    /**
     * Kept in the same order as the list's labels, so a clicked position indexes the channel
     * shown.
     */
    private var results: List<WeatherContentChannel> = listOf()

    private lateinit var field: EditText
    private lateinit var message: TextView
    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        subscribe = arguments?.getBoolean(EXTRA_SUBSCRIBE) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_weather_search, container, false)
        field = view.findViewWithError(R.id.search_field)
        message = view.findViewWithError(R.id.search_message)
        list = view.findViewWithError(R.id.search_results)
        view.findViewWithError<Button>(R.id.search_button).setOnClickListener { search() }
        field.setOnEditorActionListener { _, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_SEARCH).also { if (it) search() }
        }
        list.setOnItemClickListener { _, _, position, _ -> choose(results[position]) }
        // dialog is null when the fragment is shown embedded, and then no title is set.
        dialog?.setTitle(R.string.weather_search_title)
        return view
    }

    override fun onDestroyView() {
        // Stops a pending lookup from calling show after the view is gone.
        search?.unsubscribe()
        super.onDestroyView()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        (parentFragment as? PushCustomizationFragment.WeatherCustomizationFragment)?.popSearch()
    }

    private fun search() {
        val name = field.text.toString().trim()
        // A blank query does nothing and leaves the previous results in place.
        if (name.isEmpty()) {
            return
        }
        // Only the latest search may fill the list.
        search?.unsubscribe()
        // Empties the list while the lookup runs, so the searching message is visible.
        show(listOf(), R.string.weather_search_searching)
        search = MobileLocalNews.getWeatherModule().discovery.lookupChannelByName(name)
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ show(it, R.string.weather_search_empty) }, { show(listOf(), R.string.weather_search_failed) })
    }

    private fun show(channels: List<WeatherContentChannel>, emptyMessage: Int) {
        results = channels
        // The label is the channel's name, or its id when the name is null.
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, channels.map { it.name ?: it.id })
        message.setText(emptyMessage)
        // The message is set on every call but shown only for an empty list. For example, no
        // results show the empty message, and three results hide it.
        message.visibility = if (channels.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun choose(channel: WeatherContentChannel) {
        val weatherManager = MobileLocalNews.getPushModule().pushManager.weatherManager
        weatherManager.addChannel(channel)
        // Subscribes only when asked for and the channel allows push. Otherwise the channel is
        // just added.
        if (subscribe && channel.isPushEnabled) {
            weatherManager.setSubscribed(channel.id, true)
        }
        val customization = parentFragment as? PushCustomizationFragment.WeatherCustomizationFragment
        if (customization != null) {
            // Inside the customization list the dialog stays open while that list reloads. With
            // any other parent it is dismissed.
            customization.reloadAdapters()
        } else {
            dismiss()
        }
    }

    companion object {
        private const val EXTRA_SUBSCRIBE = "EXTRA_SUBSCRIBE"

        /**
         * @param subscribe whether the location chosen is followed for alerts at once
         */
        @JvmStatic
        fun newInstance(subscribe: Boolean): Fragment = WeatherSearchFragment().apply {
            arguments = Bundle().apply { putBoolean(EXTRA_SUBSCRIBE, subscribe) }
        }
    }
}
