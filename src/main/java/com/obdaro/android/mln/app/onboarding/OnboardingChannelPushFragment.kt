/*
 * Shows an onboarding screen that asks the user to turn on push notifications, with a different
 * animation, title and summary depending on whether channels exist. Arguments written by
 * newInstance are read in onCreate, views are bound in onCreateView, and onViewCreated wires the
 * buttons to the host OnboardingActivity and registers this fragment as its commit listener. The
 * user's choice reaches the activity through setPushUpdate in two ways: right away when the notify
 * button is tapped, and again whenever the activity calls onCommitChanges.
 */
package com.obdaro.android.mln.app.onboarding

import android.os.Bundle
import android.support.annotation.ColorInt
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.squareup.picasso.Picasso

import pl.droidsonroids.gif.GifImageView

class OnboardingChannelPushFragment : Fragment(),
                                      OnboardingActivity.CommitListener {

    private var hasChannels: Boolean = false
    private var tint: Int = 0
    /**
     * Only the notify button sets this to true, and nothing here sets it back, so skipping leaves
     * it false and onCommitChanges then reports push as not wanted.
     */
    private var shouldEnablePush: Boolean = false

    private lateinit var backgroundView: ImageView
    private lateinit var phoneImageView: ImageView
    private lateinit var alertGif: GifImageView
    private lateinit var titleView: TextView
    private lateinit var summaryView: TextView
    private lateinit var skipButton: Button
    private lateinit var nextButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing arguments fall back to false and 0; a tint of 0 read as a ColorInt is fully
        // transparent, which would hide the notify button's text.
        hasChannels = arguments?.getBoolean(EXTRA_HAS_CHANNELS) ?: false
        tint = arguments?.getInt(EXTRA_TINT) ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_onboarding_channel_push, container, false)
        backgroundView = view.findRequiredView(R.id.background_view)
        phoneImageView = view.findRequiredView(R.id.phone_image)
        alertGif = view.findRequiredView(R.id.alert_gif)
        titleView = view.findRequiredView(R.id.title)
        summaryView = view.findRequiredView(R.id.summary)

        if (hasChannels) {
            alertGif.setBackgroundResource(R.drawable.onboarding_alerts_gif)

            titleView.setText(R.string.channel_push_title)
            summaryView.setText(R.string.channel_push_summary)
        } else {
            alertGif.setBackgroundResource(R.drawable.onboarding_notifications_gif)
            titleView.setText(R.string.channel_less_push_title)
            summaryView.setText(R.string.channel_less_push_summary)
        }

        skipButton = view.findRequiredView(R.id.skip_button)
        skipButton.setText(R.string.not_now)
        nextButton = view.findRequiredView(R.id.next_button)
        nextButton.setText(R.string.notify_me)
        // Only the notify button gets the tint; the skip button keeps the text color from the
        // layout.
        nextButton.setTextColor(tint)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The host type is checked here and not in onAttach, so attaching this fragment to any
        // other activity fails as soon as its view is created.
        val onboarding = when (activity) {
            is OnboardingActivity -> activity as OnboardingActivity
            else -> throw IllegalStateException("Must be attached to an onboarding activity.")
        }

        Picasso.get().load(R.drawable.onboarding_phone_skin).into(phoneImageView)
        Picasso.get().load(R.drawable.onboarding_push_background).into(backgroundView)
        backgroundView.colorFilter = MobileLocalNews.getAppThemeTinter().alphaTintFilter(0.7f)

        skipButton.setOnClickListener {
            onboarding.continueOnboarding()
        }
        // The choice is stored before it is reported, so a later onCommitChanges sends true again
        // instead of the default false.
        nextButton.setOnClickListener {
            shouldEnablePush = true
            onboarding.setPushUpdate(shouldEnablePush, hasChannels)
            onboarding.continueOnboarding()
        }

        onboarding.addListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The click lambdas capture the host activity, and the lateinit fields keep holding these
        // buttons after teardown, so the listeners are cleared here.
        skipButton.setOnClickListener(null)
        nextButton.setOnClickListener(null)
    }

    /**
     * Reports false for push unless the notify button was tapped while this fragment instance
     * existed; hasChannels is passed along unchanged.
     */
    override fun onCommitChanges(onboarding: OnboardingActivity) {
        onboarding.setPushUpdate(shouldEnablePush, hasChannels)
    }

    /** Finds a view of the given type, failing with a descriptive error if it is missing or of another type. */
    private inline fun <reified T : View> View.findRequiredView(id: Int): T {
        // The as? cast gives null both for a missing view and for a view of the wrong type, and
        // error then throws an IllegalStateException that names the resource entry and the
        // expected class.
        return findViewById<View>(id) as? T
            ?: error("Unable to find view with id " + resources.getResourceEntryName(id) +
                     " and type " + T::class.java.simpleName)
    }

    companion object {
        @JvmStatic
        val TAG: String = OnboardingChannelPushFragment::class.java.simpleName
        private const val EXTRA_HAS_CHANNELS = "EXTRA_HAS_CHANNELS"
        private const val EXTRA_TINT = "EXTRA_TINT"

        /**
         * The values are stored in the arguments Bundle so the framework can restore them when it
         * recreates the fragment through its empty constructor.
         */
        @JvmStatic
        fun newInstance(hasChannels: Boolean,
                        @ColorInt tint: Int): OnboardingChannelPushFragment {
            val fragment = OnboardingChannelPushFragment()
            val args = Bundle()

            args.putBoolean(EXTRA_HAS_CHANNELS, hasChannels)
            args.putInt(EXTRA_TINT, tint)

            fragment.arguments = args

            return fragment
        }
    }
}
