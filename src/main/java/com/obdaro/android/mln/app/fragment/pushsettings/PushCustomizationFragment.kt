/*
 * Builds a settings list of push topics or weather channels, holding two prebuilt adapters and
 * swapping which one the RecyclerView shows by whether alerts are enabled. loadAdapters fills both
 * from the push module: the "on" list starts with intro text, the "off" list with enable text and
 * a push button, and every topic presenter in the "off" list is disabled. Subclasses must call
 * loadAdapters in onCreate before onCreateView reads the lateinit adapters, and they rebuild and
 * reselect on every resume. The weather subclass also opens a search child fragment from the
 * options menu, and the nested decoration spaces rows and draws one divider.
 */
package com.obdaro.android.mln.app.fragment.pushsettings

import android.app.NotificationManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.PushCustomizationActivity
import com.obdaro.android.mln.app.activity.PushCustomizationActivity.PushType.TOPIC
import com.obdaro.android.mln.app.activity.PushCustomizationActivity.PushType.WX
import com.obdaro.android.mln.app.fragment.WeatherSearchFragment
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonData
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonViewHolder
import com.obdaro.android.mln.app.fragment.pushsettings.text.TextData
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperViewHolder
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicData
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicPresenter
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicViewHolder
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.application.MobileLocalNews
import com.ixrotor.android.mln.kotlin.extensions.isChannelEnabled
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.utils.AppThemeTinter

import kotlin.math.roundToInt

/**
 * Fragment for use in [com.obdaro.android.mln.app.activity.PushCustomizationActivity]
 * which will show the possible push button, followed by any of the [PushTopicData]s.
 *
 * This fragment has two adapters: one used when alerts are enabled, which shows the
 * intro text followed by a list of all of the available topics/weather channels to customize,
 * and one used when alerts are disabled, which shows a text and a button meant to enable
 * notifications for the app, followed by the same topics/weather channels, disabled.
 *
 * On Android versions newer than or equal to Oreo, this uses the alert notification channel
 * as the source of truth for whether alerts have been enabled.
 */
internal sealed class PushCustomizationFragment : Fragment() {
    /**
     * Only the topic subclass sets this, from its arguments; the weather subclass leaves it false.
     * When true, onCreateView adds the onboarding padding.
     */
    protected var forOnboarding: Boolean = false

    protected lateinit var onAdapter: StreamDataListAdapter
    protected lateinit var offAdapter: StreamDataListAdapter
    protected lateinit var recyclerView: RecyclerView

    fun setEnabled(shouldEnable: Boolean) {
        // Callers may reach this before onCreate or onCreateView has run, so it silently does
        // nothing until both adapters and the RecyclerView exist.
        if (!this::onAdapter.isInitialized || !this::offAdapter.isInitialized || !this::recyclerView.isInitialized) {
            // Nothing to do
            return
        }
        if (shouldEnable) {
            recyclerView.adapter = onAdapter
        } else {
            recyclerView.adapter = offAdapter
        }
    }

    /**
     * Each call builds two new adapters and replaces the earlier ones, so the RecyclerView must be
     * pointed at one of them again afterwards, as both reloadAdapters do.
     */
    protected fun loadAdapters(type: PushCustomizationActivity.PushType) {
        val pushModule = MobileLocalNews.getPushModule()
        val onData = mutableListOf<StreamData>()
        val offData = mutableListOf<StreamData>()

        val textToConfigure = SpannableString(
            if (type == WX) {
                requireContext().getString(R.string.follow_weather_you_care_about)
            } else {
                requireContext().getString(R.string.follow_topics_you_care_about)
            }
        )
        val disableText = SpannableString(
            requireContext().getString(R.string.enable_push_text)
        )

        // Both leading text rows use the same grey.
        val colorToUse = Color.parseColor("#ff5B5B5B")
        onData.add(TextData(textToConfigure, colorToUse))
        offData.add(TextData(disableText, colorToUse))
        // offData.size is 1 here, since only the text row precedes the button.
        offData.add(ButtonData.getPushButton(requireContext(), offData.size))

        val types = if (type == WX) {
            pushModule.getWeatherChannelList()
        } else {
            pushModule.getTopicList(false)
        }

        // A null list leaves both adapters with just their leading rows: one row in the "on" list,
        // two in the "off" list.
        types?.apply {
            offData.addAll(this)
            onData.addAll(this)
        }

        // Both adapters share the same extensions and tint hook
        val extensions = StreamExtensionBuilder()
            .textCell()
            .buttonCell()
            .pushTopicCard(false)
            .createExtensions()
        val hook = StreamTintHook(MobileLocalNews.getAppThemeTinter().color)

        onAdapter = StreamDataListAdapter(extensions)
            .apply { addHook(hook) }

        offAdapter = StreamDataListAdapter(extensions)
            .apply { addHook(hook) }
        // Data must be set before configureOffAdapter, which walks the adapter's cells and would
        // otherwise find none.
        offAdapter.setData(offData)
        offAdapter.notifyDataSetChanged()

        onAdapter.setData(onData)
        onAdapter.notifyDataSetChanged()

        configureOffAdapter()

        // Index 1 is the first row after the intro text; with three topics the "on" list has four
        // items and cell 1 is the first topic. The "off" list uses index 2 because the text and
        // button come first.
        if (onAdapter.itemCount > 1) {
            (onAdapter.getCell(1).presenter as? PushTopicPresenter)?.setIsFirst(true)
        }

        if (offAdapter.itemCount > 2) {
            (offAdapter.getCell(2).presenter as? PushTopicPresenter)?.setIsFirst(true)
        }
    }

    /**
     * Disables every topic presenter in the "off" list; text and button cells fail the safe cast
     * and are left unchanged.
     */
    private fun configureOffAdapter() {
        (0 until offAdapter.itemCount).forEach {
            val presenter = offAdapter.getCell(it).presenter
            (presenter as? PushTopicPresenter)?.isEnabled = false
        }
    }

    /**
     * Both conditions must hold; if canCustomizeAlerts is false, neither the notification channel
     * nor the push manager is queried.
     */
    protected fun shouldEnable(): Boolean {
        val pushModule = MobileLocalNews.getPushModule()
        val weatherModule = MobileLocalNews.getWeatherModule()

        return PushModule.canCustomizeAlerts(pushModule, weatherModule) && if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Oreo on, the alert channel's state decides, so a user turning that channel off
            // in system settings shows the "off" list.
            val manager =
                requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val targetId = resources.getString(R.string.alert_notification_channel_id)
            manager.isChannelEnabled(targetId)
        } else {
            pushModule.pushManager.isPushEnabled
        }
    }

    /**
     * A new RecyclerView is created on each call and stored for setEnabled and reloadAdapters; the
     * adapters must already exist from the subclass's onCreate.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        recyclerView = RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = if (shouldEnable()) {
                onAdapter
            } else {
                offAdapter
            }
            addItemDecoration(TopicCustomizationMarginDecoration())
            // With clipToPadding off, rows scroll through the top and bottom padding instead of
            // being cut at it.
            if (forOnboarding) {
                clipToPadding = false
                val top = resources.getDimension(R.dimen.onboarding_padding_top).roundToInt()
                val bottom = resources.getDimension(R.dimen.onboarding_padding_bottom).roundToInt()
                setPadding(0, top, 0, bottom)
            }
        }
        return recyclerView
    }
    /**
     * Shows the topic list; its onboarding flag travels in the arguments bundle, so it is restored
     * when the system recreates the fragment.
     */
    internal class TopicCustomizationFragment
    constructor(): PushCustomizationFragment() {
        companion object {
            private const val EXTRA_ONBOARDING = "EXTRA_ONBOARDING"

            @JvmStatic
            fun newInstance(forOnboarding: Boolean): TopicCustomizationFragment {
                val bundle = Bundle()
                bundle.putBoolean(EXTRA_ONBOARDING, forOnboarding)
                return TopicCustomizationFragment().apply {
                    arguments = bundle
                }
            }
        }

        // Rebuilds the topic adapters and picks one by the current alert state.
        fun reloadAdapters() {
            loadAdapters(TOPIC)
            recyclerView.adapter = if (shouldEnable()) {
                onAdapter
            } else {
                offAdapter
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setHasOptionsMenu(false)
            // Missing arguments, as with the bare constructor, mean not onboarding.
            forOnboarding = arguments?.getBoolean(EXTRA_ONBOARDING)?: false
            loadAdapters(TOPIC)
        }

        // Rebuilding on resume picks up changes made elsewhere, such as notification settings
        // changed in the system screen.
        override fun onResume() {
            super.onResume()
            reloadAdapters()
        }
    }

    /**
     * Shows the weather channel list plus a menu action that stacks a search fragment over it;
     * clicking the list closes the search.
     */
    internal class WeatherCustomizationFragment : PushCustomizationFragment(), View.OnClickListener {
        private lateinit var menuItem: MenuItem
        /**
         * Guards against stacking a second search fragment while one is open; cleared only when
         * popSearch finds a back-stack entry.
         */
        private var searchUp = false

        /**
         * The search is closed first so the rebuilt list is not left hidden under it.
         */
        fun reloadAdapters() {
            popSearch()
            loadAdapters(WX)
            recyclerView.adapter = if (shouldEnable()) {
                onAdapter
            } else {
                offAdapter
            }
        }

        /**
         * Pops the "WeatherSearch" entry inclusively, removing the search fragment, then hides the
         * keyboard for whichever view currently has focus.
         */
        fun popSearch() {
            if (childFragmentManager.backStackEntryCount > 0) {
                childFragmentManager.popBackStack("WeatherSearch", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                searchUp = false
            }
            activity?.currentFocus?.let {
                (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(it.windowToken, 0)
            }
        }

        override fun onClick(v: View) {
            popSearch()
        }

        /**
         * Enables the options menu so onCreateOptionsMenu adds the search item.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setHasOptionsMenu(true)
            loadAdapters(WX)
        }

        /**
         * The RecyclerView exists by now because onCreateView has run, so the click listener can
         * be attached.
         */
        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            recyclerView.setOnClickListener(this)
        }

        override fun onResume() {
            super.onResume()
            reloadAdapters()
        }

        override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
            super.onCreateOptionsMenu(menu, inflater)
            val color = MobileLocalNews.getAppThemeTinter().invertColor
            val icon = AppThemeTinter.getDrawable(requireContext(), R.drawable.ic_add_white_24dp, color)
            // The item is kept so onOptionsItemSelected can match it by identity.
            menuItem = menu.add("Search")
                .setIcon(icon)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        }

        /**
         * Only the stored search item is handled, and only while no search is open; the superclass
         * result is returned in every case.
         */
        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            if (!searchUp) {
                when (item) {
                    menuItem -> {
                        // Tagging and naming the back-stack entry "WeatherSearch" lets popSearch
                        // remove exactly this transaction.
                        childFragmentManager.beginTransaction()
                            .add(WeatherSearchFragment.newInstance(true), "WeatherSearch")
                            .addToBackStack("WeatherSearch")
                            .commit()
                        searchUp = true
                    }
                }
            }
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Gives text, button and topic rows their spacing, and draws one divider above the first
     * visible topic.
     */
    internal class TopicCustomizationMarginDecoration : RecyclerView.ItemDecoration() {
        private fun getViewHolder(view: View, parent: RecyclerView): RecyclerView.ViewHolder =
            parent.getChildViewHolder(view)

        /**
         * Fills top and bottom only for recognised holders; if either stays null, the default
         * offsets are used instead.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            var left = 0f
            var top: Float? = null
            var right = 0f
            var bottom: Float? = null

            // Date topper rows get text spacing above and below and the same inset on both sides.
            when (val holder = getViewHolder(view, parent)) {
                is DateTopperViewHolder -> {
                    top = view.context.resources.getDimension(R.dimen.setting_text_top)
                    bottom = view.context.resources.getDimension(R.dimen.setting_text_bottom)
                    left = view.context.resources.getDimension(R.dimen.setting_text_inset)
                    right = left
                }
                is ButtonViewHolder -> {
                    // Buttons get no top space, only the bottom text spacing.
                    top = 0f
                    bottom = view.context.resources.getDimension(R.dimen.setting_text_bottom)
                }
                is PushTopicViewHolder -> {
                    // Main or first topics get the top text spacing, which leaves room for the
                    // divider drawn in onDraw. For other topics top is still null, so bottom
                    // becomes null too and the defaults apply.
                    if (holder.isMainTopic || holder.isFirst) {
                        top = view.context.resources.getDimension(R.dimen.setting_text_top)
                        bottom = 0f
                    } else {
                        bottom = top
                    }
                }
            }
            if (top == null || bottom == null) {
                super.getItemOffsets(outRect, view, parent, state)
            } else {
                outRect.set(left.roundToInt(), top.roundToInt(), right.roundToInt(), bottom.roundToInt())
            }
        }


        // Draws a single divider above the first visible push topic
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDraw(c, parent, state)
            // Set once a divider is drawn, so later children are skipped.
            var haveDrawn = false
            (0 until parent.childCount)
                .asSequence()
                .map { parent.getChildAt(it) }
                .forEach {
                    if (haveDrawn) {
                        // forEach is inline, so this returns from onDraw itself, ending the loop.
                        return
                    }
                    val viewHolder = getViewHolder(it, parent)
                    if (viewHolder is PushTopicViewHolder) {
                        val layoutParams = it.layoutParams as RecyclerView.LayoutParams
                        val left = parent.paddingLeft
                        // The right edge stops at the right padding, as the left edge starts at the
                        // left padding.
                        val right = parent.width - parent.paddingRight
                        // The divider sits in the space above the row: its top is the row's visual
                        // top (top plus translationY, less the top margin) minus setting_text_top.
                        // With a row at 300px, no translation or margin, and 16px spacing, the
                        // divider starts at 284px and is stream_divider_height tall.
                        var top = it.top.toFloat()
                        top += it.translationY - layoutParams.topMargin
                        top -= parent.context.resources.getDimension(R.dimen.setting_text_top)
                        var bottom = top + parent.context.resources.getDimension(R.dimen.stream_divider_height)
                        ColorDrawable(Color.parseColor("#ffDDDDDD")).apply {
                            setBounds(left, top.roundToInt(), right, bottom.roundToInt())
                        }.draw(c)
                        haveDrawn = true
                    }
                }
        }

    }
}
