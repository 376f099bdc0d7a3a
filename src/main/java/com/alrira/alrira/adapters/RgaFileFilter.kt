/*
 * Accepts any directory and any file whose extension is exactly "rga", case-sensitive.
 */
package com.alrira.alrira.adapters

import java.io.File

internal object RgaFileFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean {
        return file.isDirectory || file.extension.contentEquals("rga")
    }
}
