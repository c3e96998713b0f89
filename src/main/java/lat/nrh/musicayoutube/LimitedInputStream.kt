/*
 * Caps reads from a file stream at a byte budget, resto, which every successful read lowers. Once
 * the budget reaches zero, both read methods return -1 (end of stream) without touching the file.
 * Closing shuts the stream and then the asset file descriptor, and ignores a failure from either
 * one.
 */
package lat.nrh.musicayoutube

import android.content.res.AssetFileDescriptor

import java.io.FileInputStream
import java.io.InputStream

/** Lee como mucho `resto` bytes del archivo; al cerrar cierra también el descriptor */
class LimitedInputStream(
    var resto: Long,
    private val fis: FileInputStream,
    private val afd: AssetFileDescriptor
) : InputStream() {

    override fun read(): Int {
        if (resto <= 0L) {
            return -1
        }
        val read = fis.read()
        if (read >= 0) {
            resto--
        }
        return read
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (resto <= 0L) {
            return -1
        }
        // The request is clamped to the remaining budget. For example, with resto 3 and len 8, at
        // most 3 bytes are read.
        val read = fis.read(b, off, minOf(len.toLong(), resto).toInt())
        if (read > 0) {
            resto -= read
        }
        return read
    }

    override fun close() {
        try {
            fis.close()
        } catch (e: Throwable) {
        }
        try {
            afd.close()
        } catch (e: Throwable) {
        }
    }
}
