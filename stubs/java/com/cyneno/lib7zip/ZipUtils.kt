// Stand-in for com.cyneno.lib7zip.ZipUtils, a 7-zip wrapper (the library can't be had from the
// registry), written from its caller FileUtils.extract7z; 7z reading is handed on to commons-compress.
package com.cyneno.lib7zip

import org.apache.commons.compress.archivers.sevenz.SevenZFile
import java.io.File
import java.io.FileOutputStream

object ZipUtils {

    /**
     * Extracts the 7z archive at [archivePath] into [outDir], creating its folders. Throws an
     * IOException for an unreadable archive.
     */
    @JvmStatic
    fun unzip(archivePath: String, outDir: String) {
        // Callers escape spaces with a backslash, as on a 7-zip command line.
        val archive = File(archivePath.replace("\\ ", " "))
        val out = File(outDir.replace("\\ ", " "))
        SevenZFile.builder().setFile(archive).get().use { sevenZ ->
            val buffer = ByteArray(64 * 1024)
            var entry = sevenZ.nextEntry
            while (entry != null) {
                // Archives made on Windows may separate folders with a backslash.
                val target = File(out, entry.name.replace('\\', '/'))
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    FileOutputStream(target).use { output ->
                        var read = sevenZ.read(buffer)
                        while (read != -1) {
                            output.write(buffer, 0, read)
                            read = sevenZ.read(buffer)
                        }
                    }
                }
                entry = sevenZ.nextEntry
            }
        }
    }
}
