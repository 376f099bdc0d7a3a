/*
 * Holds the arguments for RGA.unrga so that invoking the object later runs it and returns its
 * Boolean result.
 */
package com.alrira.alrira.utilities

import android.content.Context
import android.widget.ProgressBar
import net.lingala.zip4j.ZipFile
import java.io.File

private class UnrgaAsyncBlock(
    private val context: Context,
    private val zF: ZipFile,
    private val dir: File,
    private val progressBar: ProgressBar
) {
    operator fun invoke(): Boolean {
        return RGA.unrga(context, zF, dir, progressBar)
    }

}
