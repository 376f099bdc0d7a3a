/*
 * Shows a rating-help dialog and, once that is confirmed, a form for submitting a new
 * compatibility entry. Pressing the form's button reads the fields and URL-encodes them into a
 * request URI. A blank name or version is rejected with a snackbar. Otherwise the form is
 * dismissed and work continues on a fresh IO coroutine scope. That coroutine reduces the name to
 * lowercase letters and digits and rejects it if it is under three characters or equal to an
 * existing entry reduced the same way; otherwise it fetches the URI through NetworkUtils and posts
 * NewCompatibilityRunnable to the UI thread.
 */
package com.alrira.alrira.activities

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.jaredrummler.materialspinner.MaterialSpinner
import com.alrira.alrira.R
import com.alrira.alrira.utilities.NetworkUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import java.net.URLEncoder

// OnClickListener that opens the rate dialog
class RateDialogClickListener(private val activity: CompatibilityListActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        // Build Dialog
        val rateDialog = MaterialDialog(activity).customView(R.layout.dialog_rate)
        val nameInputLay = rateDialog.findViewById<TextInputLayout>(R.id.rateNameInputLay)
        val versionInputLay = rateDialog.findViewById<TextInputLayout>(R.id.rateVersionInputLay)
        val issueInputLay = rateDialog.findViewById<TextInputLayout>(R.id.rateIssueInputLay)
        val typeSpinner = rateDialog.findViewById<MaterialSpinner>(R.id.rateTypeSpinner)
        val ratingSpinner = rateDialog.findViewById<MaterialSpinner>(R.id.rateRatingSpinner)
        val rateButton = rateDialog.findViewById<MaterialButton>(R.id.rateRateButton)

        // Add items to spinners
        typeSpinner.setItems(activity.constants.typeList)
        ratingSpinner.setItems(activity.constants.ratingList)

        // OnClickListener
        rateButton.setOnClickListener {

            // Values
            val name = activity.denormalize(nameInputLay.editText?.editableText?.toString().orEmpty().trim())
            val version = versionInputLay.editText?.editableText?.toString().orEmpty().trim()
            val issues = activity.denormalize(issueInputLay.editText?.editableText?.toString() ?: "")
            val type: String = typeSpinner.getItems<Any>()[typeSpinner.selectedIndex] as String
            val rating: String = ratingSpinner.getItems<Any>()[ratingSpinner.selectedIndex] as String
            // The URI is built before validation, so it is encoded even when the blank check below
            // rejects the input.
            val uri = "https://compat-db.example/api/compat.php?key=${activity.constants.crsk()}&action=add&name=${URLEncoder.encode(name, "UTF-8")}&version=${URLEncoder.encode(version, "UTF-8")}&type=${URLEncoder.encode(type, "UTF-8")}&rating=${URLEncoder.encode(rating, "UTF-8")}&issues=${URLEncoder.encode(issues, "UTF-8")}"

            // Check if name and version exists
            if (name.isBlank() or version.isBlank())
                Snackbar.make(rateDialog.view.rootView, R.string.rate_missing_name_or_version, Snackbar.LENGTH_LONG).show()
            else {
                val cScope = CoroutineScope(Dispatchers.IO)
                cScope.async {
                    // Remove everything except letters and digits
                    val re = Regex("[^A-Za-z0-9]")
                    // For example, "Foo-Bar 2" becomes "foobar2", length 7, and passes the length
                    // check, while "A.B" becomes "ab" and is rejected.
                    val tname = re.replace(name.toLowerCase(), "")

                    // Check name length
                    if (tname.length < 3)
                        activity.runOnUiThread(ShortNameRunnable(activity))
                    else {
                        // Check duplicate name
                        for (i in activity.cList) {
                            val rname = re.replace(i.name.toLowerCase(), "")
                            if (tname == rname) {
                                activity.runOnUiThread(DuplicateNameRunnable(activity))
                                // Returning from the async block skips the send, so a name
                                // matching an existing entry is never submitted.
                                return@async
                            }
                        }

                        // Send new compatibility
                        // The request's response is not read, so a failed send gives no extra
                        // feedback.
                        NetworkUtils.stringFromUrl(uri)
                        // Posted after the send, so the list it reloads already holds the entry.
                        activity.runOnUiThread(NewCompatibilityRunnable(activity))
                    }
                }
                // The form closes at once, before the coroutine's checks finish, so their outcomes
                // reach the user only through the posted runnables.
                rateDialog.dismiss()
            }
        }

        // Show the help dialog first; the rate dialog opens after it is confirmed
        MaterialDialog(activity).show {
            customView(R.layout.dialog_ratinghelp)
            // Not cancelable, so back presses and outside taps cannot dismiss the help dialog.
            cancelable(false)
            positiveButton(R.string.ok) { rateDialog.show() }
        }
    }
}
