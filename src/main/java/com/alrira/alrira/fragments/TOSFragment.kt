/*
 * Shows the terms of service as an intro slide and keeps the user from moving on until the
 * acceptance box is ticked. The checkbox listener is what updates isPolicyRespected, which the
 * slide library reads before it lets the user advance.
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

class TOSFragment : Fragment(), SlidePolicy {
    /**
     * Starts false, so the slide cannot be passed before acceptance.
     */
    override var isPolicyRespected = false

    override fun onUserIllegallyRequestedNextPage() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tos, container, false)
        val tosWebview = view.findViewById<WebView>(R.id.tosWebview)
        val tosCheckbox = view.findViewById<MaterialCheckBox>(R.id.tosCheckBox)
        val tosCheckboxText = view.findViewById<TextView>(R.id.tosCheckBoxText)
        val tosTitleText = view.findViewById<TextView>(R.id.tosTitleText)

        tosCheckboxText.text = requireContext().getText(R.string.tos_accept)
        tosTitleText.text = requireContext().getText(R.string.tos)

        tosCheckbox.isChecked = false
        // Unchecking sets the flag back to false, so acceptance can be withdrawn.
        tosCheckbox.setOnCheckedChangeListener { _, isChecked ->
            isPolicyRespected = isChecked
        }

        // Loads the terms from the app's bundled assets rather than from the network.
        tosWebview.loadUrl("file:///android_asset/tos.html")

        return view
    }
}
