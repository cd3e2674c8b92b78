/*
 * Plays a stream, a trailer or a downloaded item with ExoPlayer, then reports how much was watched
 * when it closes. onCreate picks the source: a download request read from the download cache when
 * the stream type is 3 and the tracker has one, otherwise EX_STREAM_URL, with a Widevine licence
 * URL when EX_STREAM_DRM is set. The start position comes from the intent only for the content
 * whose position was saved last; outside trailers, the profile's watch history can then move
 * playback forward. The close button, back and the end of playback all go through close(). close()
 * saves the position, posts statistics and history, and sets the result; onDestroy releases the
 * player.
 */
package ru.zallalin.androidmobile.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.ui.PlayerView;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;

/**
 * Плеер: поток HLS/DASH, трейлер или загрузка с позиции EX_RESUME_POSITION (или из истории просмотра).
 * При закрытии позиция уходит в историю просмотра профиля; досмотренный эпизод возвращает 1002
 * (с EX_CONTENT_ID, если плеер открыт из загрузок)
 */
public class ActivityPlayer extends AppCompatActivity {
    /**
     * Result code used only when playback reached STATE_ENDED and the content is an episode or was
     * opened from downloads.
     */
    public static final int RESULT_PLAY_NEXT = 1002;
    /** содержимое, с которого снята позиция App.currentPosition */
    private static String currentPositionContentId;

    /**
     * Created in onCreate and released in onDestroy; close() reads its position before release.
     */
    private SimpleExoPlayer player;
    /**
     * Baseline for watched time: the start position, or the history position after a forward seek.
     */
    private long resumePosition;
    /**
     * Set only by the player listener, so closing by hand never asks for the next episode.
     */
    private boolean ended;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        Intent intent = getIntent();
        String contentId = intent.getStringExtra("EX_CONTENT_ID");
        // App.currentPosition (EX_RESUME_POSITION потока) продолжает только то содержимое, с которого снята
        resumePosition = contentId != null && contentId.equals(currentPositionContentId) ? intent.getLongExtra("EX_RESUME_POSITION", 0) : 0;
        ((TextView) findViewById(R.id.txtTitle)).setText(intent.getStringExtra("EX_PRODUCT_TITLE"));
        findViewById(R.id.btnClose).setOnClickListener(v -> close());

        // Without EX_CONTENT_ID there is no download lookup, so even stream type 3 falls back to
        // the URL branch.
        DownloadRequest download = contentId == null ? null : App.getDownloadTracker().getDownloadRequest(contentId);
        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(this);
        MediaItem media;
        // A missing EX_STREAM_TYPE counts as 1, so only an explicit 3 with a known download plays
        // offline.
        if (intent.getIntExtra("EX_STREAM_TYPE", 1) == 3 && download != null) {
            // загруженное читается из кэша загрузок, без сети
            builder.setMediaSourceFactory(new DefaultMediaSourceFactory(new CacheDataSource.Factory().setCache(App.getDownloadCache())));
            media = download.toMediaItem();
        } else {
            MediaItem.Builder stream = new MediaItem.Builder().setUri(intent.getStringExtra("EX_STREAM_URL"));
            String drm = intent.getStringExtra("EX_STREAM_DRM");
            // Without the DRM extra the item is a plain URL with no licence server.
            if (drm != null)
                stream.setDrmUuid(C.WIDEVINE_UUID).setDrmLicenseUri(drm);
            media = stream.build();
        }
        player = builder.build();
        ((PlayerView) findViewById(R.id.playerView)).setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    ended = true;
                    close();
                }
            }
        });
        // Starts at resumePosition, which is 0 when the content differs from the last saved one.
        player.setMediaItem(media, resumePosition);
        player.prepare();
        player.setPlayWhenReady(true);
        // продолжить с позиции из истории просмотра профиля
        if (!intent.getBooleanExtra("EX_PRODUCT_TRAILER", false))
            App.getRepo().getProfileHistoryPlayback(intent.getStringExtra("EX_PROFILE_ID"), contentId).observe(this, position -> {
                // Only a forward seek is taken: with resume 42000 and history 30000 nothing
                // changes; with history 60000 playback jumps, and closing at 70000 counts 10000
                // watched.
                if (position > player.getCurrentPosition()) {
                    player.seekTo(position);
                    resumePosition = position; // переход к позиции из истории не время просмотра
                }
            });
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        Intent intent = getIntent();
        long position = player.getCurrentPosition();
        // Clamped at zero because a backward seek can leave position under the baseline: position
        // 10000 after starting at 42000 gives 0, not -32000.
        long watched = Math.max(0, position - resumePosition);
        String contentId = intent.getStringExtra("EX_CONTENT_ID");
        App.getSp().upRateTimeViewed(watched);
        App.getSp().setRateLastMovieViewedTime(watched);
        // Trailers change neither the saved position nor the profile history.
        if (!intent.getBooleanExtra("EX_PRODUCT_TRAILER", false)) {
            App.currentPosition = position;
            currentPositionContentId = contentId;
            App.getRepo().postProfileHistoryPlayback(intent.getStringExtra("EX_PROFILE_ID"), contentId, position, watched);
        }
        boolean fromDownloads = intent.getBooleanExtra("EX_PLAYER_FROM_DOWNLOADS", false);
        // следующий эпизод: из загрузок после EX_CONTENT_ID, иначе play_next сервера
        boolean playNext = ended && (fromDownloads || "Episode".equals(intent.getStringExtra("EX_CONTENT_TYPE")));
        // Only the downloads case returns EX_CONTENT_ID, so the caller can pick the item that
        // follows it.
        setResult(playNext ? RESULT_PLAY_NEXT : RESULT_OK, fromDownloads ? new Intent().putExtra("EX_CONTENT_ID", contentId) : new Intent());
        finish();
    }

    @Override
    protected void onDestroy() {
        // Released here rather than in close(), because close() still needs getCurrentPosition.
        player.release();
        super.onDestroy();
    }
}
