/*
 * File filter that accepts folders only, hiding every plain file.
 */
package com.alrira.alrira.adapters

import java.io.File

internal object DirectoryOnlyFileFilter : (File) -> Boolean {

    override fun invoke(file: File): Boolean {
        return file.isDirectory;
    }
}
