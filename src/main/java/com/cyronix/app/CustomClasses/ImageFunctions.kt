package com.cyronix.app.CustomClasses

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import android.webkit.URLUtil
import android.widget.ImageButton
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.torvirel.apis.APIsV2.API_URL_BASE
import com.torvirel.cache.CacheV2.RealmManager

import java.net.URLEncoder
import java.security.MessageDigest

/**
 * dp to pixels with the screen density, e.g. 100 dp at density 2.625 gives 262.5 px.
 */
fun convertDpToPixel(width: Float, context: Context): Float = width * context.resources.displayMetrics.density

@JvmName("convertDpToPixelOf")
fun Float.convertDpToPixel(context: Context): Float = convertDpToPixel(this, context)

/**
 * dp to whole pixels, for paddings, radii and heights.
 */
fun toDP(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()

@JvmName("toDPOf")
fun Context.toDP(dp: Int): Int = toDP(this, dp)

/**
 * Loads the image of an item (requestType "episode", "podcast", "playlist" or "custom-playlist",
 * itemID its id or image URL) from the image proxy at the API host, scaled to the given pixel
 * size unless the highest quality is asked for. setTopCrop keeps the top of the image.
 */
fun loadImageFromProxyIntoImageView(view: ImageView, requestType: String, itemID: String, imageWidth: Number, imageHeight: Number, context: Context, isHiestQuality: Boolean = false, setTopCrop: Boolean = false) {
    var request = Glide.with(context)
        .load("$API_URL_BASE/images/$requestType/" + URLEncoder.encode(itemID, "UTF-8"))
    if (!isHiestQuality) request = request.override(imageWidth.toInt(), imageHeight.toInt())
    if (setTopCrop) request = request.transform(TopCrop)
    request.into(view)
}

fun ImageView.loadImageFromProxyIntoImageView(requestType: String, itemID: String, imageWidth: Number, imageHeight: Number, context: Context) =
    loadImageFromProxyIntoImageView(this, requestType, itemID, imageWidth, imageHeight, context)

/**
 * Loads a picked content URI or an image URL straight into the button.
 */
fun loadImageIntoImageButton(imageButton: ImageButton, url: String) {
    Glide.with(imageButton).load(url).into(imageButton)
}

@JvmName("loadImageIntoThisImageButton")
fun ImageButton.loadImageIntoImageButton(url: String) = loadImageIntoImageButton(this, url)

/**
 * Loads the user's picture, sending the stored access token with web URLs. A photo the user picked
 * is stored as Base64 (UserSettingsActivity) and is decoded here.
 */
fun ImageView.loadImageIntoImageViewWithToken(url: String, context: Context? = null, activity: Activity? = null, isCircle: Boolean = false) {
    val source: Any = if (URLUtil.isNetworkUrl(url)) GlideUrl(url, LazyHeaders.Builder()
        .addHeader("Authorization", "Bearer " + RealmManager.Get.UserPreferences.userCredentials.accessToken)
        .build()) else if (URLUtil.isValidUrl(url)) url else Base64.decode(url, Base64.DEFAULT)
    var request = Glide.with(activity ?: context ?: this.context).load(source)
    if (isCircle) request = request.circleCrop()
    request.into(this)
}

/**
 * Crops the top part of the image to the target's aspect ratio, centred horizontally.
 */
private object TopCrop : BitmapTransformation() {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val scale = maxOf(outWidth.toFloat() / toTransform.width, outHeight.toFloat() / toTransform.height)
        val width = minOf(toTransform.width, (outWidth / scale).toInt())
        val height = minOf(toTransform.height, (outHeight / scale).toInt())
        return Bitmap.createBitmap(toTransform, (toTransform.width - width) / 2, 0, width, height)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) = messageDigest.update("TopCrop".toByteArray())
}
