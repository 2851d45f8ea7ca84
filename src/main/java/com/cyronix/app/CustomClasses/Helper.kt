/*
 * Collects helpers grouped around Realm list conversion, a daily reminder alarm, session teardown,
 * time and date text, a list dialog, hashing and share-image drawing, plus one piece of shared
 * state, the alertDialog field. createTimedNotification and cancelNotification build the same
 * broadcast PendingIntent for AlarmReceiver with request code 0, so the cancel matches the
 * scheduled alarm, and each switches DeviceBootReceiver on or off. logUserOut runs clearMemory
 * before wiping downloads and the Realm session cache, and setCacheSettings falls back to it when
 * Realm setup throws. bitmapOverlayToCenter composes the image and then hands it, with the overlay
 * size, to drawTextToBitmap.
 */
package com.cyronix.app.CustomClasses

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.cyronix.app.Acitivities.PreLoadActivity
import com.cyronix.app.Adapters.DialogAdapters.ShareDownloadAdapter
import com.cyronix.app.Adapters.InterestsChipAdapter
import com.cyronix.app.AudioPlayerV2.AudioPlayerV2Engine
import com.cyronix.app.Downloads.Downloads
import com.cyronix.app.Notification.ReminderNotification.AlarmReceiver
import com.cyronix.app.Notification.ReminderNotification.DeviceBootReceiver
import com.cyronix.app.R
import com.omega_r.libs.omegarecyclerview.OmegaRecyclerView
import com.torvirel.apis.APIsV2.APIMemoryV2
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.RealmManager
import com.torvirel.cache.CacheV2.RealmMigrations
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.Playlist
import com.torvirel.cache.RealmPrimitives.RealmString

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmList
import io.realm.RealmModel

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.ocpsoft.prettytime.PrettyTime

object Helper {

    /**
     * Builds an unmanaged RealmList holding the same elements in the same order; an empty input
     * yields an empty RealmList.
     */
    fun <T : RealmModel> convertListToRealmList(list: List<T>): RealmList<T> {
        return RealmList<T>().apply { list.forEach { add(it) } }
    }

    /**
     * Copies each wrapper's realmString into a plain array, keeping order, so callers get the
     * values without the Realm wrappers.
     */
    fun convertRealmStringListToArray(realmStringList: RealmList<RealmString>): Array<String> {
        val preferredInterests: ArrayList<String> = ArrayList()
        realmStringList.forEach {
            preferredInterests.add(it.realmString)
        }
        return preferredInterests.toTypedArray()

    }

    /**
     * Schedules one wakeup alarm for the reminder and enables the boot receiver; the stored day,
     * hour and minute preferences decide the time.
     */
    fun createTimedNotification(context: Context) {
        Log.i("CyronixTime", "Timed Notification Reminder Created")
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val receiver = ComponentName(context, DeviceBootReceiver::class.java)
        val pm = context.packageManager
        val alarmIntent = Intent(context, AlarmReceiver::class.java)
        val pendingIntent =
            PendingIntent.getBroadcast(context, 0, alarmIntent, 0)


        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val defaultCalendar = Calendar.getInstance();
        defaultCalendar.timeInMillis = System.currentTimeMillis()
        val calendar = Calendar.getInstance();
        // Without a stored day the target is seven days from today, e.g. day-of-year 100 becomes
        // 107, at the default 16:00:00.
        calendar[Calendar.DAY_OF_YEAR] = preferences.getInt(
            "dailyNotificaionDay",
            (defaultCalendar[Calendar.DAY_OF_YEAR] + 7)
        )
        calendar[Calendar.HOUR_OF_DAY] = preferences.getInt("dailyNotificationHour", 16)
        calendar[Calendar.MINUTE] = preferences.getInt("dailyNotificationMin", 0)
        calendar[Calendar.SECOND] = 0


        // A target already in the past moves forward one day, so a missed time is not fired at
        // once.
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DATE, 1);
        }

        // Uses the same PendingIntent as below, so on API 23+ the exact idle-allowed call replaces
        // this alarm rather than adding a second one.
        alarmManager[AlarmManager.RTC_WAKEUP, calendar.timeInMillis] = pendingIntent

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Also fire while the device is idle (doze mode)
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, calendar.timeInMillis,
                pendingIntent
            )
        }
        // Enabling the boot receiver lets it act on device restart; cancelNotification disables it
        // again.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }

    /**
     * Rebuilds the exact intent and request code used when scheduling, because AlarmManager.cancel
     * only removes alarms whose PendingIntent matches.
     */
    fun cancelNotification(context: Context) {
        Log.i("CyronixTime", "Timed Notification Reminder Destroyed")
        val receiver = ComponentName(context, DeviceBootReceiver::class.java)
        val pm = context.packageManager

        val alarmIntent = Intent(context, AlarmReceiver::class.java)
        val pendingIntent =
            PendingIntent.getBroadcast(context, 0, alarmIntent, 0)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (PendingIntent.getBroadcast(context, 0, alarmIntent, 0) != null) {
            alarmManager.cancel(pendingIntent)
        }
        // Disable our receiver so we don't get any intents/callback
        // firing after removing our callbacks.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
    }

    /**
     * Hides the keyboard for the focused view; when nothing has focus, currentFocus!! throws and
     * the catch turns the call into a no-op.
     */
    fun hideSoftKeyboard(activity: Activity) {
        try {
            val inputMethodManager =
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(
                activity.currentFocus!!.windowToken,
                0
            )
        } catch (e: Exception) {

        }

    }

    /**
     * Resets the static session state to its empty markers: -1 for playlist IDs, 0 for the
     * curation request ID, page 1, empty strings and nulls, and clears each interest-chip
     * selection collection.
     */
    fun clearMemory() {
        APIMemoryV2.currentSessionData.clear()
        APIMemoryV2.curationRequest = null
        APIMemoryV2.curationRequestID = 0
        APIMemoryV2.curationRequestedDuration = -1
        APIMemoryV2.currentPlaylistID = -1
        APIMemoryV2.currentCustomPlaylistID = -1
        APIMemoryV2.currentPlayerPage = 1
        APIMemoryV2.givenKey = ""
        APIMemoryV2.givenSecret = ""
        APIMemoryV2.userSubscriptionsPlaylist = null
        APIMemoryV2.searchRequest = null
        APIMemoryV2.searchTerm = ""
        APIMemoryV2.universalCuratedPlaylist = null
        InterestsChipAdapter.parentOfSelectedChild.clear()
        InterestsChipAdapter.parentsSelectedWithNoChildren.clear()
        InterestsChipAdapter.interestSelected.clear()
        InterestsChipAdapter.parentChip.clear()
        InterestsChipAdapter.childChip.clear()
        InterestsChipAdapter.positionSelected.clear()
        AudioPlayerV2Engine.resetPlayer()
        // Set to true rather than cleared, so the untimed playlist is flagged for reloading after
        // the reset.
        TempMemory.shouldReloadUntimePlaylist = true
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default locale and zone, then returns the full
     * English weekday, a comma, and the US-style full month, two-digit day and four-digit year;
     * unparseable input throws ParseException.
     */
    @Throws(ParseException::class)
    fun getFormattedDayOfTheWeek(dateGiven: String): String {
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateGiven)
        val dayOfTheWeek = SimpleDateFormat("EEEE", Locale.ENGLISH).format(date) // Thursday
        val dayOfTheMonth =
            SimpleDateFormat("MMMM dd, yyyy", Locale.US).format(date)
        return "$dayOfTheWeek, $dayOfTheMonth"
    }

    /**
     * Holds the most recently created dialog; the cancel button reads it at click time, so it
     * closes whichever dialog was created last.
     */
    var alertDialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * Shows a title-less dialog listing stringList through ShareDownloadAdapter for the given
     * episode; the adapter gets currentActivity, while the dialog and layout manager use context.
     */
    fun createCyronixDialogWithCustomList(
        currentActivity: Activity,
        context: Context,
        stringList: MutableList<String>,
        episode: Episode,
        position: Int?
    ) {

        val inflater = LayoutInflater.from(currentActivity.applicationContext)
        val dialogView = inflater.inflate(R.layout.dialog_share_download, null)
        val recyclerView = dialogView.findViewById<OmegaRecyclerView>(R.id.recyclerView)
        val cancelBtn = dialogView.findViewById<Button>(R.id.cancelBtn)
        recyclerView.adapter = ShareDownloadAdapter(stringList, episode, currentActivity)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter!!.notifyDataSetChanged()
        cancelBtn.setOnClickListener {
            alertDialog!!.cancel()
        }

        val dialog = androidx.appcompat.app.AlertDialog
            .Builder(context)
            .setView(dialogView)
            .create()
        alertDialog = dialog
        // Requested before show(), since window features can only be requested before the dialog's
        // content is set.
        alertDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)

        alertDialog!!.show()

    }

    /**
     * Declared inside the object, so this extension is only usable within Helper or a with(Helper)
     * scope.
     */
    fun Boolean.toInt() = if (this) 1 else 0
    /**
     * Turns a minute count into text: under 60 gives "N minutes", otherwise zero-padded "HH:MM",
     * e.g. 125 gives "02:05" and 600 gives "10:00".
     */
    fun formatTimeText(timeGiven: Int, context: Context): String {
        if (timeGiven < 60) {
            return "" + timeGiven + " " + context.getString(R.string.string_minutes)
        } else {
            var timeFinal: String
            var hours = 0
            var timeLeft = timeGiven
            // Repeated subtraction acts as integer division by 60: hours gets the quotient and
            // timeLeft the remainder.
            while (timeLeft >= 60) {
                hours++
                timeLeft -= 60
            }
            timeFinal =
                if (hours in 1..9 && timeLeft < 10) {
                    "0$hours:0$timeLeft"
                } else if (hours in 1..9 && timeLeft >= 10) {
                    "0$hours:$timeLeft"
                } else if (hours >= 10 && timeLeft < 10) {
                    "$hours:0$timeLeft"
                } else if (hours >= 10 && timeLeft >= 10) {
                    "$hours:$timeLeft"
                } else if (timeLeft > 1) {
                    "" + timeLeft + " " + context.getString(R.string.string_minutes)
                } else if (timeLeft == 1) {
                    "" + timeLeft + " " + context.getString(R.string.string_minute)
                } else
                    "<1 minute"

            return timeFinal
        }
    }

    /**
     * Logs out of Facebook only when an access token is present.
     */
    fun disconnectFromFacebook() {
        if (AccessToken.getCurrentAccessToken() == null) {
            return // already logged out
        }
        LoginManager.getInstance().logOut()

    }

    /**
     * Clears the in-memory session first, then deletes downloaded files and the cached Realm
     * session data.
     */
    fun logUserOut() {
        clearMemory()
        Downloads.deleteAllFiles()
        RealmManager.Delete.Session.emptyCache()
    }

    /**
     * Initializes Realm and installs "default.realm" as the default configuration at the given
     * schema version; any exception logs the user out, ends the Facebook session and opens
     * PreLoadActivity.
     */
    fun setCacheSettings(context: Context, schemaVersion: Long) {

        try {
            // Realm.init has to run before RealmConfiguration.Builder is used.
            Realm.init(context)
            val config = RealmConfiguration.Builder().name("default.realm")
                .deleteRealmIfMigrationNeeded()
                .schemaVersion(schemaVersion)
                .migration(RealmMigrations())
                .build()
            Realm.setDefaultConfiguration(config)
        } catch (e: Exception) {
            logUserOut()
            disconnectFromFacebook()
            context.startActivity(Intent(context, PreLoadActivity::class.java))
        }
    }

    /**
     * Removing ".000Z" and "T" turns "yyyy-MM-ddTHH:mm:ss.000Z" into the parse pattern. The result
     * is read as UTC. Any failure returns "".
     */
    fun findDateDifference(dateGivenString: String, context: Context): String {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        format.timeZone = TimeZone.getTimeZone("UTC")


        try {
            val timeAgo: String
            val dateUploaded =
                format.parse(dateGivenString.replace(".000Z", "").replace("T", " ")) as Date
            val pt = PrettyTime(Locale("en"))

            // PrettyTime turns the parsed instant into a relative phrase measured from now, in
            // Arabic when TempMemory.chosenLanguage is exactly "Arabic" and in English otherwise.
            timeAgo = (if (TempMemory.chosenLanguage == "Arabic") PrettyTime(Locale("ar")) else pt)
                .format(dateUploaded) as String
            return timeAgo

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Splits a second count into hours and minutes, dropping leftover seconds: 3725 gives "01:02",
     * 90 gives "1 minute", 59 gives "<1 minute".
     */
    fun secondsToHoursMinutesSeconds(seconds: Int, context: Context): String {
        var hours = 0
        var timeLeft = seconds
        var minutes = 0
        // Each loop is integer division by repeated subtraction, first by 3600, then by 60 on the
        // remainder.
        while (timeLeft / 3600 >= 1) {
            hours++
            timeLeft -= 3600
        }
        while (timeLeft / 60 >= 1) {
            minutes++
            timeLeft -= 60
        }
        // With one hour or more, hours and minutes are zero-padded to two digits; below an hour
        // only minutes are spelled out, using the singular or plural string.
        return if (hours in 1..9 && minutes < 10) {
            "0$hours:0$minutes"
        } else if (hours in 1..9 && minutes >= 10) {
            "0$hours:$minutes"
        } else if (hours >= 10 && minutes < 10) {
            "$hours:0$minutes"
        } else if (hours >= 10 && minutes >= 10) {
            "$hours:$minutes"
        } else if (minutes > 1) {
            "" + minutes + " " + context.getString(R.string.string_minutes)
        } else if (minutes == 1) {
            "" + minutes + " " + context.getString(R.string.string_minute)
        } else {
            "<1 " + context.getString(R.string.string_minute)

        }
    }

    /**
     * Gives any view press feedback by tinting its background while touched and clearing the tint
     * on release.
     */
    fun buttonEffect(button: View) {
        button.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    try {
                        // The try ignores failures here, such as a view with no background.
                        v.background.setColorFilter(0xFFFFFF, PorterDuff.Mode.SRC_ATOP)
                        v.invalidate()
                    } catch (e: Exception) {
                    }
                }
                MotionEvent.ACTION_UP -> {
                    try {
                        v.background.clearColorFilter()
                        v.invalidate()
                    } catch (e: Exception) {
                    }

                }
            }
            // Returning false leaves the event unconsumed, so click handling on the view still
            // runs.
            return@setOnTouchListener false
        }
    }

    /**
     * Stores the playlist in shared API memory; clearMemory sets it back to null.
     */
    fun setMemoryPlaylist(playlist: Playlist) {
        APIMemoryV2.userSubscriptionsPlaylist = playlist
    }


    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes of s, 32 characters long, or "" if MD5 is
     * unavailable.
     */
    fun md5(s: String): String {
        try {
            // Create MD5 Hash
            val digest = java.security.MessageDigest
                .getInstance("MD5")
            digest.update(s.toByteArray())
            val messageDigest = digest.digest()

            // Create Hex String
            val hexString = StringBuilder()
            for (aMessageDigest in messageDigest) {
                // Masking with 0xFF turns a negative byte into 0..255, e.g. -1 becomes "ff"; the
                // loop pads single digits, so 10 becomes "0a".
                var h = Integer.toHexString((0xFF and aMessageDigest.toInt()))
                while (h.length < 2)
                    h = "0$h"
                hexString.append(h)
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * Same hex encoding as md5 but 64 characters long, and a missing algorithm propagates as
     * NoSuchAlgorithmException instead of returning "".
     */
    @Throws(NoSuchAlgorithmException::class)
    fun sha256(input: String): String {
        val bytes = MessageDigest
            .getInstance("SHA-256")
            .digest(input.toByteArray())
        val result = StringBuilder()

        bytes.forEach {
            var h = Integer.toHexString(0xFF and it.toInt())
            while (h.length < 2)
                h = "0$h"
            result.append(h)
        }

        return result.toString()
    }

    /**
     * Creates a mutable ARGB_8888 bitmap of the requested size filled with one fixed color.
     */
    fun createEmptyBackground(width: Int, height: Int): Bitmap {
        val newBitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(newBitmap)
        canvas.drawColor(Color.parseColor("#2d2f3d"))
        return newBitmap;
    }

    /**
     * Draws overlayBitmap, scaled to a square, onto a copy of bitmap1 and then adds the caption
     * text beneath it.
     */
    fun bitmapOverlayToCenter(
        bitmap1: Bitmap,
        overlayBitmap: Bitmap,
        context: Context,
        episodeName: String,
        episodeAuthor: String,
    ): Bitmap {
        val bitmap3Width = bitmap1.width
        val bitmap3Height = bitmap1.height


        // The square side is 700 unless the base is narrower, then base width minus 100, e.g. a
        // 600-wide base gives 500.
        val bitmap2Width = if (700 > bitmap3Width) {
            bitmap3Width - 100
        } else 700
        val overlayBitmap = Bitmap.createScaledBitmap(
            overlayBitmap,
            bitmap2Width,
            bitmap2Width,
            false
        )
        // bitmap2Height holds the scaled width, which equals the height since the overlay was
        // scaled to a square.
        val bitmap2Height = overlayBitmap.width
        val bitmap2HHeight = overlayBitmap.height
        // A fresh bitmap in bitmap1's config is drawn on, so bitmap1 itself is left unchanged.
        val overlayBitmap2 = Bitmap.createBitmap(bitmap3Width, bitmap3Height, bitmap1.config)
        val canvas = Canvas(overlayBitmap2)
        canvas.drawBitmap(bitmap1, Matrix(), null)
        // Centered horizontally, while the top sits 0.7 of the overlay above the vertical middle,
        // so it rises above center; for 1080x1920 with side 700 the corner lands at (190, 470).
        canvas.drawBitmap(
            overlayBitmap,
            (bitmap3Width * 0.5 - bitmap2Height * 0.5).toFloat(),
            (bitmap3Height * 0.5 - bitmap2HHeight * 0.7).toFloat(),
            null
        )

        return drawTextToBitmap(
            context,
            overlayBitmap2,
            bitmap2Width,
            episodeName,
            episodeAuthor
        )
    }

    /**
     * Draws four centered white caption lines onto bitmap in place and returns it; any exception
     * returns bitmap as it stands, possibly with some lines already drawn.
     */
    fun drawTextToBitmap(
        mContext: Context,
        bitmap: Bitmap,
        prefferedSize: Int,
        episodeName: String,
        episodeAuthor: String
    ): Bitmap {
        try {
            val resources = mContext.resources
            val scale = resources.displayMetrics.density
            val mBitmap = bitmap

            val bgListeningTo = mContext.getString(R.string.string_listening_to)
            val name = episodeName
            val by = mContext.getString(R.string.string_by_nospaces) + " " + episodeAuthor
            val onTorvirel = mContext.getString(R.string.string_on_torvirel)

            val text = arrayListOf(bgListeningTo, name, by, onTorvirel)
            var canvas = Canvas(mBitmap)
            var paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.rgb(255, 255, 255) // text color

            // text size in pixels
            paint.textSize = (15 * scale)

            // Text size is 15 scaled by display density, and the bold font is loaded from the app
            // assets on every call.
            paint.typeface =
                Typeface.createFromAsset(resources.assets, "fonts/poppins_bold.ttf")

            var i = 0
            while (i < text.size) {
                val eachLine = text[i]
                val r = Rect()
                paint.getTextBounds(eachLine, 0, eachLine.length, r)
                val finalLine: String
                // A line wider than the bitmap is cut in half by character count and the second
                // half inserted as the next entry, so the loop reaches it and may split it again.
                if (r.width() > mBitmap.width && eachLine.length > 1) {
                    // it's too long
                    finalLine = eachLine.substring(0, eachLine.length / 2)
                    val position = i
                    text[position] = finalLine
                    text.add(
                        position + 1,
                        eachLine.removeRange(
                            0,
                            eachLine.length / 2
                        ).toString()
                    )
                    // Bounds are remeasured for the kept half so x centers what is actually drawn.
                    paint.getTextBounds(finalLine, 0, finalLine.length, r)
                } else {
                    finalLine = eachLine
                }
                val x = (mBitmap.width / 2) - (r.width() / 2)
                // The first baseline sits half the overlay side below the vertical middle, e.g.
                // 960 + 350 = 1310 for height 1920 and size 700; each later line adds
                // toDP(mContext, i * 20).
                val y =
                    (mBitmap.height / 2) + (prefferedSize / 2)
                canvas.drawText(
                    finalLine,
                    x.toFloat(),
                    (
                            y + toDP(
                                mContext,
                                i * 20
                            )).toFloat(),
                    paint
                )
                i++
            }

            return mBitmap

        } catch (e: Exception) {

        }
        return bitmap
    }

    /**
     * Sets all four margins only when the view's layout params support margins, otherwise leaving
     * the view unchanged; requestLayout applies the change.
     */
    fun setMargins(v: View, l: Int, t: Int, r: Int, b: Int) {
        if (v.layoutParams is ViewGroup.MarginLayoutParams) {
            val p = v.layoutParams as ViewGroup.MarginLayoutParams
            p.setMargins(l, t, r, b)
            v.requestLayout()
        }
    }
}
