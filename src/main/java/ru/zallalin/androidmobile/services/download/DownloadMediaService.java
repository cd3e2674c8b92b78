/*
 * Runs the ExoPlayer download service, using the download manager held by App and a foreground
 * progress notification built by DownloadNotificationHelper. onCreate stores the helper in a
 * static field that onDownloadChanged and getForegroundNotification use afterwards, so both depend
 * on onCreate having run. Every change of a download's state builds a completed, failed or cancel
 * notification, and a completed download is also reported to the repository. A stop action from a
 * notification or a screen is handled here before the intent reaches the base class.
 */
package ru.zallalin.androidmobile.services.download;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.util.Log;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.scheduler.Scheduler;
import com.google.android.exoplayer2.util.Util;

import java.util.List;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.utils.ParcelableUtil;

/**
 * Класс для скачивания медиа-файлов
 */
public class DownloadMediaService extends DownloadService {

    private static String CHANNEL_ID = "download_channel";
    private static int JOB_ID = 1;
    private static int FOREGROUND_NOTIFICATION_ID = 1;
    private static DownloadNotificationHelper notificationHelper;
    /**
     * Starts at 2, one past the foreground notification id.
     */
    static int nextNotificationId = FOREGROUND_NOTIFICATION_ID + 1;

    public DownloadMediaService() {
        // Arguments are the foreground notification id 1, a progress notification update interval
        // of 1000 ms, the channel id, the channel name resource, and 0 for the channel description
        // resource.
        super(FOREGROUND_NOTIFICATION_ID,
                1000L,
                CHANNEL_ID,
                R.string.exo_download_notification_channel_name,
                0);
    }

    @Override
    public void onCreate() {
        // A failure in the base setup or in creating the helper is logged here rather than
        // rethrown.
        try {
            super.onCreate();
            notificationHelper = new DownloadNotificationHelper(this, CHANNEL_ID);
        } catch (Exception e) {
            Log.e("DownloadMediaService", e.getMessage(), e);
        }
    }

    @Override
    protected void onDownloadChanged(Download download) {
        super.onDownloadChanged(download);

        // Completed and failed states get their own notifications, and any other state falls to
        // the cancel branch.
        if (download.state == Download.STATE_COMPLETED) {
            notificationHelper.buildDownloadCompletedNotification(download, null);
            App.getRepo().postStatDownloadFinish(download);
        } else if (download.state == Download.STATE_FAILED) {
            notificationHelper.buildDownloadFailedNotification(download, null);
        } else {
            notificationHelper.buildCancelNotification(download);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals(DownloadNotificationHelper.ACTION_STOP_DOWNLOAD)) {
                    String contentId = intent.getStringExtra(KEY_CONTENT_ID);
                    // The if has no braces, so only the for loop depends on it: with no content
                    // id, every current download is removed by the id unmarshalled from its
                    // request data, or by "" when that id is null. The removal with contentId
                    // below runs in both cases.
                    if (contentId == null || contentId.isEmpty()) // кнопка уведомления: отмена всех текущих скачиваний
                    for (Download download : getDownloadManager().getCurrentDownloads()) {
                        DownloadData downloadData = ParcelableUtil.unmarshall(
                                download.request.data, DownloadData.CREATOR);

                        String id = downloadData.getId() != null ? downloadData.getId() : "";
                        sendRemoveDownload(this, DownloadMediaService.class, id, false);
                    }
                    // Отмена скачивания на основе ID, отправляемого из экрана
                    sendRemoveDownload(this, DownloadMediaService.class, contentId, false);
                    // The stop action returns here, so the base class never sees this intent.
                    return Service.START_STICKY;
                }
            }
            return super.onStartCommand(intent, flags, startId);
        } catch (Exception e) {
            Log.e("DownloadMediaService", e.getMessage(), e);
            return Service.START_STICKY;
        }
    }

    @Override
    protected DownloadManager getDownloadManager() {
        return App.getDownloadManager();
    }

    @Override
    protected Scheduler getScheduler() {
        // PlatformScheduler relies on JobScheduler, which needs API 21. Older devices get null, so
        // no scheduler is used.
        return Util.SDK_INT >= 21 ? new PlatformScheduler(this, JOB_ID) : null;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads) {
        return notificationHelper.buildProgressNotification(downloads);
    }
}
