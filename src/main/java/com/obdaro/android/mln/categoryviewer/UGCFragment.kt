/*
 * Shows a screen inviting readers to send a story by email, using a comma-separated address string
 * from the fragment arguments. onCreateView parses that string into emailList, inflates the
 * layout, tints the icon and button, and picks the explanation text. When no address was given,
 * the launch button is hidden. A click sends an ACTION_SEND intent addressed to every parsed
 * address through a chooser. Instances come from newInstance, which puts both the base subcategory
 * arguments and the address string into the arguments.
 */
package com.obdaro.android.mln.categoryviewer

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.kotlin.extensions.findDrawable
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError

class UGCFragment : SubcategoryBaseFragment(), View.OnClickListener {

    private var launchButton: Button? = null
    private var imageView: ImageView? = null
    private var explanationView: TextView? = null
    private var titleView: TextView? = null
    private val emailList: MutableList<String> = mutableListOf()

    override fun getSubcatType(): SubcategoryType {
        return SubcategoryType.UGC
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A missing argument, or one made only of whitespace, becomes an empty string, so the
        // parsing below finds no addresses.
        val emailString = (arguments?.getString(EXTRA_EMAIL_STRING))?.takeIf { it.isNotBlank() }.orEmpty()
        // A view made again for the same fragment starts from the arguments again.
        emailList.clear()
        // Splits on commas only and does not trim: "a@x,b@y" gives two entries, while "a@x, b@y"
        // keeps the leading space on the second.
        emailString.takeIf { it.isNotBlank() }?.let { nonBlankString ->
            nonBlankString.split(",")
        }?.let { nonBlankEmails ->
            emailList.addAll(nonBlankEmails)
        }
        return inflater.inflate(R.layout.fragment_simple_ugc, container, false).apply {
            (findViewWithError<ImageView>(R.id.mail_icon)).apply {
                setImageDrawable(MobileLocalNews.getAppThemeTinter().tintDrawable(context.findDrawable(R.drawable.ic_email)))
            }.also {
                imageView = it
            }
            (findViewWithError<TextView>(R.id.title)).apply {
                text = context.getString(R.string.send_story)
            }.also {
                titleView = it
            }
            (findViewWithError<TextView>(R.id.explanation_view)).apply {
                // The text depends on whether any address was parsed, which matches the button
                // hiding further down.
                if (emailList.isNotEmpty()) {
                    text = context.getString(R.string.ugc_explanation)
                } else {
                    text = context.getString(R.string.ugc_shame, "CNR")
                }
            }.also {
                explanationView = it
            }
            (findViewWithError<Button>(R.id.launch_button)).also { launchButton ->
                launchButton.apply {
                    background = MobileLocalNews.getAppThemeTinter().tintDrawable(background)
                    text = context.getString(R.string.send_email)
                    setOnClickListener(this@UGCFragment)
                }
            }.also {
                this@UGCFragment.launchButton = it
            }
            // With no addresses there is nothing to send to, so the button is taken out of the
            // layout entirely.
            if (emailList.isEmpty()) {
                launchButton?.visibility = View.GONE
            }
        }
    }

    override fun onClick(v: View) {
        // Every entry in emailList becomes a recipient; the list is filled only in onCreateView,
        // so a click uses the addresses parsed for the current view.
        val addressees = emailList.toTypedArray()
        Intent(Intent.ACTION_SEND).apply {
            type = "plain/text"
            putExtra(Intent.EXTRA_EMAIL, addressees)
            putExtra(Intent.EXTRA_SUBJECT, requireContext().getString(R.string.ugc_email_subject, "CNR"))
        }.let { email ->
            startActivity(Intent.createChooser(email, "Pick an app to start building your email"))
        }
    }

    companion object {

        @JvmStatic
        val EXTRA_EMAIL_STRING: String = SubcategoryBaseFragment.TAG + ".EXTRA_EMAIL_STRING"

        @JvmStatic
        fun newInstance(uri: MlnUri, emailString: String): UGCFragment = UGCFragment().apply {
            // Base arguments come from the subcategory URI, and the address string is stored
            // beside them under EXTRA_EMAIL_STRING.
            val bundle = SubcategoryBaseFragment.createArguments(uri)
            bundle.putString(EXTRA_EMAIL_STRING, emailString)
            arguments = bundle
        }
    }
}
