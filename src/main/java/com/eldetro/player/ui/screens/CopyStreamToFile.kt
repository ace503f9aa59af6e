/*
 * Copies the stream into the file, closes only the file, and returns the byte count.
 */
package com.eldetro.player.ui.screens

import java.io.File
import java.io.InputStream

internal fun copyStreamToFile(file: File, inputStream: InputStream): Long {
    return file.outputStream().use { fileOut ->
        inputStream.copyTo(fileOut)
    }
}
