/*
 * Glide calls the four-argument transform, which ignores the pool and the target size and hands
 * the bitmap to transform(source); the cache key includes the colour.
 */
package com.cyronix.app.Notification

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import java.security.MessageDigest

/**
 * Fades the left side of the artwork into the given colour, so the picture blends into a
 * notification painted in that colour.
 */
class GradientTransformation(private val color: Int) : BitmapTransformation() {

    fun transform(source: Bitmap): Bitmap {
        // Canvas needs a mutable bitmap, hence copy(..., true); the source bitmap stays unchanged.
        val result = source.copy(Bitmap.Config.ARGB_8888, true)
        val paint = Paint()
        // Clearing the alpha byte, e.g. 0xFF102030 to 0x00102030, makes the gradient end fully
        // transparent at the right edge.
        paint.shader = LinearGradient(0f, 0f, result.width.toFloat(), 0f, color, color and 0x00FFFFFF, Shader.TileMode.CLAMP)
        Canvas(result).drawRect(0f, 0f, result.width.toFloat(), result.height.toFloat(), paint)
        return result
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap = transform(toTransform)

    override fun updateDiskCacheKey(messageDigest: MessageDigest) = messageDigest.update("GradientTransformation$color".toByteArray())
}
