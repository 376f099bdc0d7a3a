/*
 * Opens a filter dialog whose button narrows the activity's compatibility list by type and an
 * optional search query on an IO coroutine. Once that coroutine completes, it swaps the list
 * view's adapter on the UI thread and hides the progress dialog shown in the meantime.
 */
package com.alrira.alrira.activities

import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.jaredrummler.materialspinner.MaterialSpinner
import com.alrira.alrira.R
import com.alrira.alrira.adapters.CompatibilityListAdapter
import com.alrira.alrira.models.Compatibility
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class FilterDialogClickListener(private val activity: CompatibilityListActivity, private val progDialog: MaterialDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        // Show Dialog
        val filterDialog = MaterialDialog(activity).customView(R.layout.dialog_filter)
        val searchEdit = filterDialog.findViewById<AppCompatEditText>(R.id.filterSearchEditText)
        val typeSpinner = filterDialog.findViewById<MaterialSpinner>(R.id.filterTypeSpinner)
        val filterButton = filterDialog.findViewById<AppCompatButton>(R.id.filterFilterButton)

        // "All" sits at index 0 ahead of the activity's types, and choosing it copies the whole
        // list with no type matching.
        val typeList = mutableListOf("All")
        typeList.addAll(activity.constants.typeList)

        typeSpinner.setItems(typeList)
        filterButton.setOnClickListener {
            // A null selected item becomes an empty string, which then keeps only entries whose
            // type equals it.
            val type = typeSpinner.getItems<Any?>()[typeSpinner.selectedIndex] as String? ?: ""
            val query = searchEdit.editableText.toString()
            var tmpList: MutableList<Compatibility> = mutableListOf()
            filterDialog.dismiss()
            progDialog.show()
            activity.coroutineScope.async(Dispatchers.IO) {
                if (type == "All") tmpList.addAll(activity.cList)
                else for (i in activity.cList) if (i.type == type) tmpList.add(i)
                // The search runs only for a non-blank query and replaces the type-filtered list,
                // so the completion handler must read tmpList after this reassignment.
                if (!query.isBlank()) tmpList = activity.searchCompatibility(tmpList, query)
            }.invokeOnCompletion { activity.runOnUiThread { activity.cListView.adapter = CompatibilityListAdapter(tmpList); progDialog.dismiss() } }
        }
        filterDialog.show()
    }
}
