/*
 * Shows a list of Compatibility entries as rating-coloured cards and opens a detail dialog when
 * one is tapped. onCreateViewHolder inflates each card, and onBindViewHolder has
 * CLViewHolder.bindItems fill in and colour it. It then attaches a click listener that builds a
 * fresh dialog from the same item. When the item's patch is not null, blank or the literal text
 * "null", the dialog adds a button that hands the patch URL to the system DownloadManager. The
 * adapter only reads the list it is given.
 */
package com.alrira.alrira.adapters

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView
import com.alrira.alrira.R
import com.alrira.alrira.models.Compatibility

class CompatibilityListAdapter(private val compatibilityList: List<Compatibility>): RecyclerView.Adapter<CompatibilityListAdapter.CLViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CLViewHolder {
        // Passing parent with attachToRoot false gives the card its layout params, and
        // RecyclerView attaches the view itself.
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.card_compatibility, parent, false)
        return CLViewHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return compatibilityList.size
    }

    override fun onBindViewHolder(holder: CLViewHolder, position: Int) {
        val item = compatibilityList[position]
        val ctx = holder.itemView.context
        holder.bindItems(item, position)

        // The listener is replaced on every bind, so a recycled holder always opens the dialog for
        // the item it was last bound to, using that bind's item and ctx.
        holder.itemView.setOnClickListener {
            val dialog = MaterialDialog(ctx)
                .customView(R.layout.dialog_compatibility)
            val compatDialogName = dialog.getCustomView().findViewById<MaterialTextView>(R.id.compatDialogName)
            val compatDialogVersion = dialog.getCustomView().findViewById<MaterialTextView>(R.id.compatDialogVersion)
            val compatDialogType = dialog.getCustomView().findViewById<MaterialTextView>(R.id.compatDialogType)
            val compatDialogRating = dialog.getCustomView().findViewById<MaterialTextView>(R.id.compatDialogRating)
            val compatDialogIssues = dialog.getCustomView().findViewById<MaterialTextView>(R.id.compatDialogIssues)
            val compatDialogIssuesLayout = dialog.getCustomView().findViewById<RelativeLayout>(R.id.compatDialogIssuesLayout)

            compatDialogName.text = item.name
            compatDialogVersion.text = item.version
            compatDialogType.text = item.type
            compatDialogIssues.text = item.issues
            compatDialogRating.text = item.rating
            // Blank covers both empty and whitespace-only text. Each click builds a new dialog, so
            // the layout never needs to be set back to VISIBLE.
            if (item.issues.isBlank()) {
                compatDialogIssuesLayout.visibility = View.GONE
            }
            // This is the same test that shows the card's patch icon, so the button appears
            // exactly when the icon does.
            if (!item.patch.isNullOrBlank() && !item.patch.contentEquals("null")) {
                dialog.positiveButton(R.string.download_patch) {
                    val request = DownloadManager.Request(Uri.parse(item.patch))
                    request.setDescription("Downloading patch for ${item.name}")
                    request.setTitle(item.name)
                    request.allowScanningByMediaScanner()
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, item.patch?.split("/")?.last())
                    val downloadManager = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    downloadManager.enqueue(request)
                    // Cancelling only closes the dialog. The queued download continues under
                    // DownloadManager.
                    dialog.cancel()
                }
            }
            dialog.show()
        }
    }

    class CLViewHolder(view: View): RecyclerView.ViewHolder(view) {
        /**
         * Sets every text and colour on each call, because a recycled holder still shows the
         * previous item's values.
         */
        fun bindItems(item: Compatibility, position: Int) {
            val cCardView = itemView.findViewById<MaterialCardView>(R.id.compatCardView)
            val cNameView = itemView.findViewById<MaterialTextView>(R.id.compatName)
            val cVersionView = itemView.findViewById<MaterialTextView>(R.id.compatVersion)
            val cTypeView = itemView.findViewById<MaterialTextView>(R.id.compatType)
            val cRatingView = itemView.findViewById<MaterialTextView>(R.id.compatRating)
            val cPatchIcon = itemView.findViewById<AppCompatImageView>(R.id.compatPatchIcon)
            cNameView.text = item.name
            cVersionView.text = item.version
            cTypeView.text = item.type
            cRatingView.text = item.rating
            // The icon shows only when the dialog offers the patch: not for null, blank or "null".
            cPatchIcon.visibility = if (!item.patch.isNullOrBlank() && !item.patch.contentEquals("null")) View.VISIBLE else View.GONE

            val ctx = itemView.context
            val colorMint = R.color.colorMint
            val colorGold = R.color.colorGold
            val colorSilver = R.color.colorSilver
            val colorBronze = R.color.colorBronze
            val colorPlatinum = R.color.colorPlatinum
            val colorGarbage = R.color.colorGarbage
            val colorGrey = R.color.colorGrey
            val colorPrimaryDark = R.color.colorPrimaryDark

            // Matching is exact and case-sensitive, so any other rating, such as "gold" or
            // "Unknown", falls back to the mint card colour.
            val cardColorID = when(item.rating) {
                "Mint" -> colorMint
                "Gold" -> colorGold
                "Silver" -> colorSilver
                "Bronze" -> colorBronze
                "Platinum" -> colorPlatinum
                "Garbage" -> colorGarbage
                else -> colorMint
            }
            val cardColor: Int = ContextCompat.getColor(ctx, cardColorID)
            // Only "Garbage" cards get colorPrimaryDark text. Every other rating, including
            // unmatched ones, uses grey text.
            val textColorID = if (item.rating == "Garbage") {
                colorPrimaryDark
            } else {
                colorGrey
            }
            val textColor: Int = ContextCompat.getColor(ctx, textColorID)
            // Background and text colours are set unconditionally, so no colour from a previously
            // bound item can remain.
            cCardView.setCardBackgroundColor(cardColor)
            cNameView.setTextColor(textColor)
            cVersionView.setTextColor(textColor)
            cTypeView.setTextColor(textColor)
            cRatingView.setTextColor(textColor)
        }
    }
}
