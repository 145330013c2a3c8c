/*
 * Shows the onboarding step where the user picks push topics. It embeds a topic customization
 * fragment in a container and adds a button that moves onboarding forward. Arguments are read in
 * onCreate and views are bound in onCreateView; onViewCreated then adds the child fragment and
 * wires the button to the host OnboardingActivity. Topic selection is switched on either from
 * outside through enableSelection, or by this fragment when it becomes visible while push is
 * already enabled.
 */
package com.obdaro.android.mln.app.onboarding

import android.os.Bundle
import android.support.annotation.ColorInt
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.fragment.pushsettings.PushCustomizationFragment
import com.obdaro.android.mln.application.MobileLocalNews

class OnboardingTopicSelectionFragment : Fragment() {

    private var hasWeather: Boolean = false
    private var tint: Int = 0
    /**
     * Stays null until onViewCreated runs, and is replaced by a new instance each time the view is
     * created.
     */
    private var selectionFragment: PushCustomizationFragment.TopicCustomizationFragment? = null

    private lateinit var fragmentContainer: FrameLayout
    private lateinit var nextButton: Button

    /**
     * Does nothing while selectionFragment is null, so a call made before the view exists is
     * dropped, not queued.
     */
    fun enableSelection() {
        selectionFragment?.setEnabled(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        hasWeather = arguments?.getBoolean(EXTRA_HAS_WEATHER) ?: false
        tint = arguments?.getInt(EXTRA_TINT) ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_onboarding_topic_selection, container, false)

        fragmentContainer = view.findRequiredView(R.id.fragment_container)
        nextButton = view.findRequiredView(R.id.next_button)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val onboarding = when (activity) {
            is OnboardingActivity -> activity as OnboardingActivity
            else -> throw IllegalStateException("Must be attached to onboarding activity.")
        }

        // The child goes into childFragmentManager so that its lifecycle follows this fragment,
        // and replace swaps out any earlier child in the same container.
        selectionFragment = PushCustomizationFragment.TopicCustomizationFragment.newInstance(true)
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, selectionFragment!!, "TOPIC_CUSTOMIZATION")
            .commit()

        nextButton.setTextColor(tint)
        // Only the label depends on hasWeather; the click always calls continueOnboarding.
        if (hasWeather) {
            nextButton.setText(R.string.ww_next_button)
        } else {
            nextButton.setText(R.string.ww_done_button)
        }
        nextButton.setOnClickListener {
            onboarding.continueOnboarding()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        nextButton.setOnClickListener(null)
    }

    /**
     * A visibility hint can arrive before onViewCreated, when enableSelection has no child to act
     * on yet; when push is disabled nothing is changed here.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            if (MobileLocalNews.getPushModule().pushManager.isPushEnabled) {
                enableSelection()
            }
        }
    }

    /** Finds a view of the given type, failing with a descriptive error if it is missing or of another type. */
    private inline fun <reified T : View> View.findRequiredView(id: Int): T {
        // A missing view and a view of the wrong type both end in an IllegalStateException that
        // names the resource entry.
        return findViewById<View>(id) as? T
            ?: error("Unable to find view with id " + resources.getResourceEntryName(id) +
                     " and type " + T::class.java.simpleName)
    }

    companion object {
        @JvmStatic
        val TAG: String = OnboardingTopicSelectionFragment::class.java.simpleName
        private const val EXTRA_HAS_WEATHER = "EXTRA_HAS_WEATHER"
        private const val EXTRA_TINT = "EXTRA_TINT"

        /**
         * hasWeather chooses the button label and tint colors the button text; both are kept in
         * the arguments Bundle so a recreated fragment reads them again in onCreate.
         */
        @JvmStatic
        fun newInstance(hasWeather: Boolean, @ColorInt tint: Int): OnboardingTopicSelectionFragment {
            val fragment = OnboardingTopicSelectionFragment()
            val args = Bundle()

            args.putBoolean(EXTRA_HAS_WEATHER, hasWeather)
            args.putInt(EXTRA_TINT, tint)

            fragment.arguments = args

            return fragment
        }
    }
}
