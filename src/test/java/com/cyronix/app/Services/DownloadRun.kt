package com.cyronix.app.Services

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import android.database.CursorWrapper
import com.cyronix.app.AppRun
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import java.io.File
import java.net.URL

/**
 * Robolectric's DownloadManager answers getInt only for the status column; the system's cursor
 * answers it for the byte counts too, which the app reads with getInt.
 */
@Implements(DownloadManager::class)
class ShadowCountingDownloadManager : ShadowDownloadManager() {
    @Implementation
    public override fun query(query: DownloadManager.Query): Cursor = object : CursorWrapper(super.query(query)) {
        override fun getInt(i: Int) = if (i == getColumnIndex(DownloadManager.COLUMN_STATUS)) super.getInt(i) else getLong(i).toInt()
    }
}

/** What the system does around the app's downloads under Robolectric. */
object DownloadRun {
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager) as ShadowDownloadManager

    /** Runs the download service the app started, as Android would, and returns the id DownloadManager gave its request. */
    fun runService(): Long {
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == DownloadEpisodeService::class.java.name }
        val before = manager.requestCount
        Robolectric.buildService(DownloadEpisodeService::class.java, intent).create().startCommand(0, 1)
        check(AppRun.settle { manager.requestCount > before }) { "nothing was enqueued" }
        return DownloadEpisodeService.requestID!!
    }

    private fun request(id: Long) = Shadow.extract<ShadowDownloadManager.ShadowRequest>(manager.getRequest(id))

    /** The file the request names, with the bytes the server sends for its address. */
    private fun fetch(id: Long): Pair<File, ByteArray> = File(request(id).destination.path!!) to URL(request(id).uri.toString()).readBytes()

    /** The system has fetched part of the file. */
    fun progress(id: Long, percent: Int) {
        val (file, bytes) = fetch(id)
        val part = bytes.size * percent / 100
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes.copyOf(part))
        request(id).apply { status = DownloadManager.STATUS_RUNNING; totalSize = bytes.size.toLong(); bytesSoFar = part.toLong() }
    }

    /** The system has fetched the whole file (the app does not listen for ACTION_DOWNLOAD_COMPLETE). */
    fun complete(id: Long): File {
        val (file, bytes) = fetch(id)
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        request(id).apply { status = DownloadManager.STATUS_SUCCESSFUL; totalSize = bytes.size.toLong(); bytesSoFar = totalSize }
        return file
    }

    fun requests() = manager.requestCount
}
