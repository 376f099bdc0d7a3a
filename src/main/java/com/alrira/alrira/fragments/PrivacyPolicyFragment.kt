/*
 * Shows a privacy policy slide in an AppIntro flow. It inflates the layout, sets the title and
 * checkbox labels from string resources, loads a bundled HTML page into the WebView, and links the
 * checkbox state to isPolicyRespected, which the SlidePolicy interface exposes so the intro can
 * block moving forward.
 */
package com.alrira.alrira.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.appintro.SlidePolicy
import com.google.android.material.checkbox.MaterialCheckBox
import com.alrira.alrira.R

class PrivacyPolicyFragment : Fragment(), SlidePolicy {
    /**
     * Follows the checkbox: it is false until the user checks it, and goes back to false when the
     * box is unchecked.
     */
    override var isPolicyRespected = false
    /**
     * Left empty, so a blocked attempt to move forward shows no message or prompt from this
     * fragment.
     */
    override fun onUserIllegallyRequestedNextPage() { }

    override
    fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_tos, container, false)

        val tosWebview = view.findViewById<WebView>(R.id.tosWebview)
        val tosCheckbox = view.findViewById<MaterialCheckBox>(R.id.tosCheckBox)
        val tosCheckboxText = view.findViewById<TextView>(R.id.tosCheckBoxText)
        val tosTitleText = view.findViewById<TextView>(R.id.tosTitleText)


        tosCheckboxText.text = requireContext().getText(R.string.privacypolicy_accept)
        tosTitleText.text = requireContext().getText(R.string.privacypolicy)

        // Starts unchecked on every view creation, and isPolicyRespected with it, so acceptance
        // must be given again.
        tosCheckbox.isChecked = false
        isPolicyRespected = false

        tosCheckbox.setOnCheckedChangeListener { compoundButton, checked ->
            isPolicyRespected = checked
        }
        // The page is loaded from the app's assets folder, so it ships inside the APK.
        tosWebview.loadUrl("file:///android_asset/privacy.html")
        return view
    }

}
