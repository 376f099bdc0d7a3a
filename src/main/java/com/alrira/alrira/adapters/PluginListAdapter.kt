/*
 * Displays a list of MVPlugin entries as cards and lets the user toggle each entry's status.
 * onCreateViewHolder inflates card_plugin, and onBindViewHolder hands the entry to
 * PLViewHolder.bindItems for the name, description and status label, then attaches a click
 * handler. The click opens a MaterialDialog. Its positive button flips the status in the same list
 * the caller passed in and asks the RecyclerView to rebind that row, so the label refreshes.
 */
package com.alrira.alrira.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textview.MaterialTextView
import com.alrira.alrira.R
import com.alrira.alrira.models.MVPlugin

import java.util.Locale

class PluginListAdapter(private val pluginList: List<MVPlugin>) :
    RecyclerView.Adapter<PluginListAdapter.PLViewHolder>() {

    /**
     * Same list instance as pluginList, so toggled statuses are visible to whoever reads plugins.
     */
    val plugins = pluginList

    class PLViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(item: MVPlugin, position: Int) {
            // Plugin Name
            val tvPluginName =
                this.itemView.findViewById<MaterialTextView>(R.id.pluginName)

            tvPluginName.text = item.name

            // Plugin Description
            val tvPluginDescription =
                this.itemView.findViewById<MaterialTextView>(R.id.pluginDescription)

            tvPluginDescription.text = item.description

            // Plugin Status Text
            val tvStatus = this.itemView.findViewById<MaterialTextView>(R.id.pluginStatusButton)

            // A true status shows the enabled string and false the disabled one, uppercased with
            // the default locale.
            val status = when (item.status) {
                true -> R.string.enabled
                false -> R.string.disabled
            }

            tvStatus.text = itemView.context.getString(status).uppercase(Locale.getDefault())

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PluginListAdapter.PLViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.card_plugin, parent, false)
        return PLViewHolder(v)
    }

    override fun onBindViewHolder(holder: PluginListAdapter.PLViewHolder, position: Int) {
        val itemView = holder.itemView
        val context = itemView.context

        val item = pluginList[position]
        holder.bindItems(item, position)
        holder.itemView.setOnClickListener {

            val tmpDialog = MaterialDialog(context)
            tmpDialog.title(text = item.name)
            tmpDialog.message(text = item.description)

            // The label names the action a tap will take, so an enabled plugin offers disable.
            val toggleButtonText = when (item.status) {
                true -> context.getString(R.string.disable)
                else -> context.getString(R.string.enable)
            }

            tmpDialog.positiveButton(text = toggleButtonText) {
                pluginList[position].status = !item.status
                // This reruns onBindViewHolder for this position, which redraws the status label
                // through bindItems.
                this@PluginListAdapter.notifyItemChanged(position)
                tmpDialog.dismiss()
            }

            tmpDialog.show()
        }
    }


    override fun getItemCount(): Int {
        return pluginList.size
    }
}
