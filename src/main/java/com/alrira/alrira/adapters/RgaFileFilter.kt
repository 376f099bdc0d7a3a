package com.alrira.alrira.adapters

import java.io.File

/**
 * Directories pass so they can be browsed; files need the exact, case-sensitive extension rga.
 */
internal object RgaFileFilter : Function1<File, Boolean> {
    override fun invoke(p1: File): Boolean {
        return p1.isDirectory || p1.extension.contentEquals("rga")
    }
}
