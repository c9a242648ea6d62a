/*
 * Reads a whole file into a byte array sized from File.length and returns it as Base64.
 * Base64.DEFAULT adds line breaks to the output. loadImage decodes an image on a separate thread
 * only to log its path, size in KB and pixel dimensions.
 */
package com.selretro.wisdom.tools

import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log

import java.io.File
import java.io.FileInputStream

object ImageFileUtil {


    @Throws(Exception::class)
    fun encodeBase64File(path: String): String {
        val file = File(path)
        val inputFile = FileInputStream(file)
        // The buffer length is the file length converted to Int, and a single read call fills it.
        val buffer = ByteArray(file.length().toInt())
        inputFile.read(buffer)
        inputFile.close()
        return Base64.encodeToString(buffer, Base64.DEFAULT)
    }


    /**
     * Does the same as the path overload, for a File the caller already holds.
     */
    @Throws(Exception::class)
    fun encodeBase64File(file: File): String {
        val inputFile = FileInputStream(file)
        val buffer = ByteArray(file.length().toInt())
        inputFile.read(buffer)
        inputFile.close()
        return Base64.encodeToString(buffer, Base64.DEFAULT)
    }

    fun loadImage(file: String) {
        // Decoding runs on a new thread so the caller is not blocked. The result is only logged; a
        // missing or undecodable file logs nothing.
        object : Thread() {
            override fun run() {
                val bitmap = BitmapFactory.decodeFile(file) ?: return
                val f = File(file)
                val length = f.length().toDouble()
                // The KB figure is truncated, so a 2560-byte file logs as 2KB.
                Log.e("file 大小等信息 ：", "path: $file\n\nlength: ${(length / 1024).toInt()}KB\n\nimage size: (${bitmap.width}, ${bitmap.height})")
            }
        }.start()
    }
}
