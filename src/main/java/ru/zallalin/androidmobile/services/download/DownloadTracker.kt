/*
 * Mirrors the downloads known to an ExoPlayer DownloadManager in an in-memory map keyed by request
 * id, and notifies weakly held listeners when the map changes. The init block keeps the
 * application context, registers a DownloadManagerListener and then fills the map from the
 * persisted download index. Manager callbacks keep the map current, and a timer sends periodic
 * change ticks for downloads that are not finished. startDownload and removeDownload only send
 * commands to DownloadMediaService, so the map changes later, when the manager reports back.
 * DownloadData is serialized into each request's data bytes and decoded again by getDownloadData.
 */
package ru.zallalin.androidmobile.services.download

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadIndex
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.util.Util
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Class for tracking `Download`s in a `DownloadManager`.
 * 1. Maintains a list of `Listener`s.
 * 2. Allows querying of downloads, their `DownloadRequest`s and data by id.
 */
class DownloadTracker(context: Context, private val dataSourceFactory: DataSource.Factory,
                      downloadManager: DownloadManager) {


    private val context: Context
    /**
     * Weak references let a listener be garbage collected without unregistering; a cleared
     * reference is skipped when notifying.
     */
    private val listeners = CopyOnWriteArraySet<WeakReference<Listener>>()
    /**
     * Written from manager callbacks and read from the timer's background thread, hence a
     * concurrent map; internal, so other code in the module can read it directly.
     */
    internal val downloads = ConcurrentHashMap<String, Download>()
    private val downloadIndex: DownloadIndex

    interface Listener {
        fun onDownloadsChanged(id: String)
    }

    /**
     * Inner class, so it reads and writes the tracker's downloads map and listener set.
     */
    inner class DownloadManagerListener : DownloadManager.Listener {

        /**
         * The timer starts when this listener is constructed, which happens once per tracker, and
         * first fires after 1000 ms; java.util.Timer runs on its own thread, so these listener
         * calls arrive off the main thread.
         */
        init {
            // Раз в секунду уведомляет слушателей о незавершённых загрузках
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    for (download in downloads.values) {
                        // isTerminalState is true for completed and failed downloads, so only
                        // downloads still in progress get the periodic ticks.
                        if (!download.isTerminalState) {
                            callOnChanged(download.request.id)
                        }
                    }
                }
            }, 1000, 1000)
        }

        override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
            // The entry is replaced before notifying, so a listener that queries the tracker
            // inside the callback sees the new state.
            downloads[download.request.id] = download
            callOnChanged(download.request.id)
        }

        override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
            // The entry is removed before notifying, so isDownloaded(id) already returns false
            // during the callback.
            downloads.remove(download.request.id)
            callOnChanged(download.request.id)
            for (listenerRef in listeners) {
                val listener = listenerRef.get()
                listener?.onDownloadsChanged(download.request.id)
            }
        }

        /**
         * Iteration runs over a snapshot of the copy-on-write set, so a listener may add or remove
         * listeners from inside the callback.
         */
        fun callOnChanged(id: String){
            for (listenerRef in listeners) {
                val listener = listenerRef.get()
                listener?.onDownloadsChanged(id)
            }
        }
    }

    init {
        // Keeping the application context means the tracker does not hold an Activity.
        this.context = context.applicationContext
        downloadIndex = downloadManager.downloadIndex
        downloadManager.addListener(DownloadManagerListener())
        loadDownloads()
    }

    /**
     * A listener already present, compared by its referent, is not added a second time.
     */
    fun addListener(listener: Listener) {
        if (findListener(listener) == null) {
            listeners.add(WeakReference(listener))
        }
    }

    fun removeListener(listener: Listener) {
        val listenerRef = findListener(listener)
        if (listenerRef != null) {
            listeners.remove(listenerRef)
        }
    }

    /**
     * Any state except failed counts, including queued or still downloading; an unknown id gives
     * false.
     */
    fun isDownloaded(id: String): Boolean {
        val download = downloads[id]
        return download != null && download.state != Download.STATE_FAILED
    }

    /**
     * Decodes the bytes that startDownload stored with DownloadData.toByteArray; null when the id
     * is not in the map.
     */
    fun getDownloadData(id: String): DownloadData? {
        val download = downloads[id]
        return download?.let { DownloadData.fromByteArray(it.request.data) }
    }

    fun getDownload(id: String): Download? {
        return downloads[id]
    }

    /**
     * Returns the live values view of the map, not a copy.
     */
    fun getAllDownloads():Collection<Download> {
        return downloads.values
    }

    fun getDownloadRequest(id: String): DownloadRequest? {
        val download = downloads[id]
        return if (download != null && download.state != Download.STATE_FAILED) download.request else null
    }

    fun startDownload(data: DownloadData) {
        // A null id or null URI throws NullPointerException before anything is sent.
        val id = data.id ?: throw NullPointerException()
        val uri = data.getUri() ?: throw NullPointerException()
        val request = DownloadRequest.Builder(id, uri)
            .setData(data.toByteArray()).build()
        // The map is not touched here; the new entry appears when the manager calls
        // onDownloadChanged.
        DownloadService.sendAddDownload(context, DownloadMediaService::class.java, request,
            false /* foreground */
        )
    }

    /**
     * Does nothing for ids missing from the map.
     */
    fun removeDownload(id: String) {
        val download = downloads[id]
        if (download != null) {
            DownloadService.sendRemoveDownload(context,
                DownloadMediaService::class.java, download.request.id,
                false /* foreground */
            )
        }
    }

    fun hasDownloads(): Boolean {
        return !downloads.isEmpty()
    }

    /**
     * Linear scan comparing referents with ==; a cleared reference never matches.
     */
    private fun findListener(listener: Listener): WeakReference<Listener>? {
        for (listenerRef in listeners) {
            if (listenerRef.get() == listener) {
                return listenerRef
            }
        }
        return null
    }

    private fun loadDownloads() {
        try {
            // use closes the cursor; on IOException the map keeps whatever rows were loaded before
            // the failure.
            downloadIndex.getDownloads().use { loadedDownloads ->
                while (loadedDownloads.moveToNext()) {
                    val download = loadedDownloads.download
                    downloads[download.request.id] = download
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "Failed to query downloads", e)
        }
    }

    private fun getDownloadHelper(uri: Uri, extension: String?, renderersFactory: RenderersFactory): DownloadHelper {
        // The content type comes from the URI and an optional extension; for example, a URI ending
        // in .mpd gives TYPE_DASH and a DASH helper, and any type outside the four branches
        // throws.
        val type = Util.inferContentType(uri, extension)
        when (type) {
            C.TYPE_DASH -> return DownloadHelper.forDash(context, uri, dataSourceFactory, renderersFactory)
            C.TYPE_SS -> return DownloadHelper.forSmoothStreaming(uri, dataSourceFactory, renderersFactory)
            C.TYPE_HLS -> return DownloadHelper.forHls(context, uri, dataSourceFactory,renderersFactory)
            C.TYPE_OTHER -> return DownloadHelper.forProgressive(context, uri)
            else -> throw IllegalStateException("Unsupported type: $type")
        }
    }

    companion object {
        private var TAG = "DownloadTracker"
    }
}
