/*
 * Turns an image picked by content URI into PNG bytes small enough for a saved photo check. It
 * reads at most 20 MiB and checks the dimensions from a decode of the bounds only. It then decodes
 * with a power-of-two sample size, draws the result onto a new ARGB_8888 bitmap and encodes that
 * as PNG, rejecting output over 3 MiB. Both bitmaps are recycled in finally blocks, even when
 * encoding fails.
 */
package com.jalritor.fieldservice.ui.jobs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.max

object RequirementPhoto {
    fun prepare(context: Context, uri: Uri): ByteArray {
        val original = context.contentResolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The limit is checked before each write, so reading stops at the first chunk that
                // would pass 20,971,520 bytes.
                require(output.size() + read <= 20 * 1024 * 1024) { "Choose an image up to 20 MB" }
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        } ?: error("Photo unavailable")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This decode reads only the header; when the image is unreadable, outWidth and outHeight
        // are -1, which the next check rejects.
        BitmapFactory.decodeByteArray(original, 0, original.size, bounds)
        // The toLong prevents Int overflow; 8000 by 5000 gives exactly 40,000,000 pixels and
        // passes.
        require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight <= 40_000_000) {
            "Choose a smaller readable image"
        }
        var sample = 1
        // Doubles until the longest side is at most 1024, so a camera photo's PNG fits in 3 MiB.
        // For example, 6000 px gives 3000, 1500, then 750, so sample is 8.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 1024) sample *= 2
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = checkNotNull(BitmapFactory.decodeByteArray(original, 0, original.size, options)) {
            "Photo cannot be decoded"
        }
        try {
            val canvasBitmap = Bitmap.createBitmap(decoded.width, decoded.height, Bitmap.Config.ARGB_8888)
            try {
                Canvas(canvasBitmap).drawBitmap(decoded, 0f, 0f, null)
                val png = ByteArrayOutputStream()
                // PNG is lossless, so the quality value of 100 has no effect here.
                check(canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100, png))
                return png.toByteArray().also {
                    // This 3 MiB limit is the same upper bound that RequirementAttempts.save
                    // accepts for a photo.
                    require(it.size <= 3145728) { "Converted photo exceeds 3 MB; choose a smaller image" }
                }
            } finally {
                canvasBitmap.recycle()
            }
        } finally {
            decoded.recycle()
        }
    }
}
