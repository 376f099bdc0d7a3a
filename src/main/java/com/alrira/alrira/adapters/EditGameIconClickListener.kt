/*
 * Click handler that picks a new icon for a game. It opens a file chooser rooted in the game
 * folder, listing folders and png, webp, ico, jpg and jpeg files. Choosing a file stores its path
 * in the shared gameIcon reference, shows the file name and loads a preview into the image view
 * with Coil. Nothing is written to the game itself here; the result is left in gameIcon for
 * whoever holds that reference.
 */
package com.alrira.alrira.adapters

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import coil.Coil
import coil.request.CachePolicy
import coil.request.LoadRequestBuilder
import coil.size.Scale
import coil.transform.RoundedCornersTransformation

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import com.alrira.alrira.R
import com.alrira.alrira.models.Game

import java.io.File
import java.util.concurrent.atomic.AtomicReference

internal class EditGameIconClickListener(private val ctx: Context, private val item: Game,
                                           private val gameIcon: AtomicReference<String?>,
                                           private val gameIconText: TextView,
                                           private val gameIconImageView: ImageView) : View.OnClickListener {

    override fun onClick(v: View) {
        val imageDialog = MaterialDialog(ctx)
            .title(R.string.chose_file)
            .negativeButton(R.string.cancel){ dialog ->
                dialog.cancel()
            }
            .positiveButton(R.string.choose)
        imageDialog.fileChooser(context = ctx,
            initialDirectory = File(item.folder),
            filter = {file ->file.isDirectory ||
                    file.extension.contentEquals("png") ||
                    file.extension.contentEquals("webp") ||
                    file.extension.contentEquals("ico") ||
                    file.extension.contentEquals("jpg") ||
                    file.extension.contentEquals("jpeg")
            }){ _, file ->
            if(file.isFile){
                gameIcon.set(file.path)
                gameIconText.text = file.name
                val loader = Coil.loader()
                val request = LoadRequestBuilder(gameIconImageView.context, loader.defaults).data(Uri.fromFile(file))
                request.target(gameIconImageView)
                request.diskCachePolicy(CachePolicy.ENABLED)
                request.crossfade(false)
                // The preview corners follow the chooser dialog's corner radius, or stay square
                // when it has none.
                request.transformations(RoundedCornersTransformation(imageDialog.cornerRadius ?: 0.0F))
                request.scale(Scale.FILL)
                loader.load(request.build())
            }
        }
        imageDialog.show()
    }
}
