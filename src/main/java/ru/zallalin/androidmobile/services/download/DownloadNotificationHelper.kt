/*
 * Builds the notifications shown for media downloads from ExoPlayer Download objects. One progress
 * notification summarizes all active downloads and carries a shared cancel action. Completed and
 * failed downloads each get their own notification, posted under a per-download id. That id is
 * drawn from DownloadMediaService's counter and remembered in a map. Every download's title and id
 * come from unmarshalling the DownloadData in its request data, so each request must carry that
 * payload. Cancelling removes a download's id mapping and clears its notification.
 */
package ru.zallalin.androidmobile.services.download

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.util.NotificationUtil

import ru.zallalin.androidmobile.R
import ru.zallalin.androidmobile.utils.ParcelableUtil

class DownloadNotificationHelper(_context: Context, private val channelId: String)
{
    companion object
    {
        const val ACTION_STOP_DOWNLOAD = "CANCEL_DOWNLOAD"
        const val EXTRA_CONTENT_ID = "content_id"
        const val EXTRA_STOP_REASON = "stop_reason"
    }

    /**
     * Only the application context is kept, so the helper never holds on to the caller's context.
     */
    private val context: Context = _context.applicationContext
    private val GROUP_KEY: String = "ru.zallalin.androidmobile.DOWNLOADS"
    private var summaryNotification: Notification = NotificationCompat.Builder(context, channelId)
            .setContentTitle("START").setSmallIcon(R.drawable.notification_icon).setGroup(GROUP_KEY)
            .setGroupSummary(true).build()
    /**
     * Stays 0, so with FLAG_UPDATE_CURRENT any matching pending intent gets its extras replaced
     * instead of a new one being created.
     */
    private var requestCode = 0
    private val cancelIntent: Intent = Intent(context, DownloadMediaService::class.java)
    private val cancelPendingIntent: PendingIntent

    private val action: NotificationCompat.Action

    /**
     * Maps a DownloadData id to its notification id. An entry lasts until buildCancelNotification
     * removes it.
     */
    private val notificationIds: HashMap<String?, Int?> = HashMap<String?, Int?>()

    init
    {
        // The cancel intent targets DownloadMediaService with the stop action, an empty content id
        // and the stopped state as its reason.
        cancelIntent.action = ACTION_STOP_DOWNLOAD
        cancelIntent.putExtra(EXTRA_CONTENT_ID, "")
        cancelIntent.putExtra(EXTRA_STOP_REASON, Download.STATE_STOPPED)
        cancelPendingIntent = PendingIntent.getService(context, requestCode, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        // This single action is attached to every progress notification.
        action = NotificationCompat.Action(R.drawable.ic_downloads
                                           , context.resources.getString(R.string.cancel_button)
                                           , cancelPendingIntent)
    }

    fun buildProgressNotification(downloads: List<Download>): Notification
    {
        var filesDownloading = false
        var totalPercentage = 0f
        var downloadsCount = 0
        var someDownloadStarted = false
        var allPercentagesUnknown = true

        var title: String = ""

        // Only queued, downloading or restarting downloads count as active. Every other state is
        // ignored, both for the progress and for the text.
        for(i in downloads.indices)
        {
            val download: Download = downloads[i]
            if (download.state != Download.STATE_REMOVING
                && (download.state == Download.STATE_RESTARTING
                        || download.state == Download.STATE_DOWNLOADING
                        || download.state == Download.STATE_QUEUED))
            {
                filesDownloading = true

                val percentDownloaded: Float = download.percentDownloaded
                // An unset percentage adds nothing to the sum, but its download still counts in
                // downloadsCount below, which lowers the average.
                if (percentDownloaded != C.PERCENTAGE_UNSET.toFloat())
                {
                    totalPercentage += percentDownloaded
                    allPercentagesUnknown = false
                }

                if (download.bytesDownloaded > 0)
                {
                    someDownloadStarted = true
                }

                downloadsCount++

                ParcelableUtil.unmarshall(download.request.data, DownloadData.CREATOR).apply()
                {
                    val name = this.title
                    // Appends each active title followed by CRLF, so the text lists one title per
                    // line. A null title appears as the text null.
                    title = "$title$name\r\n"
                }
            }
        }

        // With no active download, progress stays 0 and the bar stays indeterminate.
        var progress = 0
        var indeterminate = true
        // Example: two active downloads at 40% and unset give 40 / 2 = 20.
        if (filesDownloading)
        {
            // average over the active downloads only
            progress = (totalPercentage / downloadsCount).toInt()
            // The bar is indeterminate only when no percentage is known and yet some bytes have
            // arrived. If nothing has started, the bar shows a determinate value instead.
            indeterminate = allPercentagesUnknown && someDownloadStarted
        }
        // The joined titles go in as the big-text message while the content title is empty. Max is
        // 100, the notification is ongoing, there is no group, and the cancel action is attached.
        return buildNotification(null, R.drawable.notification_icon, null
                                 , title, ""
                                 , 100, progress, indeterminate, true, 0
                                 , false, null, action)
    }

    /**
     * Returns a notification for a completed download.
     * @param download The [Download].
     * @param contentIntent An optional content intent to send when the notification is clicked.
     * @return The notification.
     */
    fun buildDownloadCompletedNotification(download: Download, contentIntent: PendingIntent?): Notification
    {
        // Also posts the notification right away under the download's mapped id, allocating one on
        // first use. A null DownloadData id is mapped under the empty string.
        val notification = buildEndStateNotification(download, R.drawable.notification_icon, contentIntent)
        ParcelableUtil.unmarshall(download.request.data, DownloadData.CREATOR).apply()
        {
            val notificationId = getNotificationId(this.id ?: "")
            setNotification(context, notificationId, notification)
        }
        return notification
    }

    /**
     * Returns a notification for a failed download.
     * @param download The [Download].
     * @param contentIntent An optional content intent to send when the notification is clicked.
     * @return The notification.
     */
    fun buildDownloadFailedNotification(download: Download, contentIntent: PendingIntent?): Notification
    {
        // Same as the completed case but with the close icon.
        val notification = buildEndStateNotification(download, R.drawable.ic_close, contentIntent)
        ParcelableUtil.unmarshall(download.request.data, DownloadData.CREATOR).apply()
        {
            val notificationId = getNotificationId(this.id ?: "")
            setNotification(context, notificationId, notification)
        }
        return notification
    }

    fun buildCancelNotification(download: Download): Notification? {
        // The id must be read before the mapping is removed. Otherwise getNotificationId would
        // allocate a fresh id and the shown notification would never be cleared. The method always
        // returns null.
        val downloadData = ParcelableUtil.unmarshall(download.request.data, DownloadData.CREATOR)
        val downloadUID = downloadData.id ?: ""

        val notificationId = getNotificationId(downloadUID)
        notificationIds.remove(downloadUID)
        setNotification(context, notificationId, null)

        return null
    }


    private fun buildEndStateNotification(download: Download, smallIcon: Int, contentIntent: PendingIntent?): Notification
    {
        val downloadData = ParcelableUtil.unmarshall(download.request.data, DownloadData.CREATOR)
        var notificationTitle = downloadData.title
        val downloadUID = downloadData.id

        // Not ongoing, no progress bar (max 0), and no timestamp. The download's title becomes the
        // content title and the message is empty.
        return buildNotification(downloadUID ?: "", smallIcon, contentIntent, "", notificationTitle
                                 , 0, 0, false, false, 0
                                 , false, null)
    }

    private fun buildNotification(uidDownload: String?, smallIcon: Int, contentIntent: PendingIntent?, message: String
                                  , title: String?, maxProgress: Int, currentProgress: Int
                                  , indeterminateProgress: Boolean, ongoing: Boolean
                                  , startTimeMs: Long, showWhen: Boolean, groupTag: String?
                                  , action: NotificationCompat.Action? = null): Notification
    {
        val builder = NotificationCompat.Builder(context, channelId)
        builder.setSmallIcon(smallIcon)
        builder.setContentTitle(title)
        builder.setContentIntent(contentIntent)
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
        builder.setProgress(maxProgress, currentProgress, indeterminateProgress)
        builder.setOngoing(ongoing)
        builder.setWhen(startTimeMs)
        builder.setShowWhen(showWhen)
        builder.setGroup(groupTag)
        // A given action replaces all actions on the builder. Without one, no action is added.
        if (action != null)
        {
            builder.mActions.clear()
            builder.addAction(action)
        }

        return builder.build()
    }


    private fun getNotificationId(uidDownload: String?): Int?
    {
        // A uid gets the next counter value only the first time it is seen, and later calls return
        // the stored id. A null uid is never stored and yields null.
        if(uidDownload != null && !notificationIds.containsKey(uidDownload))
        {
            notificationIds[uidDownload] = DownloadMediaService.nextNotificationId++
        }
        return notificationIds[uidDownload]
    }

    /**
     * Sets a notification for the specified `id`. If `notification` is null, then the
     * notification with `id` will be cancelled.
     */
    private fun setNotification(context: Context, id: Int?, notification: Notification?)
    {
        // A null id posts and cancels nothing.
        id?.apply { NotificationUtil.setNotification(context, this, notification) }
    }
}
