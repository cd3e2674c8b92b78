/*
 * Builds the process-wide objects when the application starts, and the rest of the app reads them
 * through static getters. It first sets up preferences with installation and session ids, then the
 * experiments handler and the Room database. It then creates the Retrofit API, wrapped in a
 * Repository, and the ExoPlayer download cache, manager and tracker. The order matters:
 * SharedPrefCustom comes first because ExperimentsHandler and Repository take it, and the database
 * must exist before the Repository receives its serverDao. Every static field stays null until
 * onCreate has run.
 */
package ru.zallalin.androidmobile;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.room.Room;

import com.appsflyer.AppsFlyerLib;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.UUID;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import ru.zallalin.androidmobile.api.NetworkUtil;
import ru.zallalin.androidmobile.api.NoConnectivityException;
import ru.zallalin.androidmobile.api.StartFilmApi;
import ru.zallalin.androidmobile.data.Repository;
import ru.zallalin.androidmobile.data.SharedPrefCustom;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.experiments.ExperimentsHandler;
import ru.zallalin.androidmobile.models.db_models.AppDatabase;
import ru.zallalin.androidmobile.utils.FirebaseRemoteConfigHelper;
import ru.zallalin.androidmobile.services.download.DownloadTracker;
import ru.zallalin.androidmobile.ui.fragments.FrMovieData;

public class App extends Application {
    /**
     * Адрес API: системное свойство startfilm.api.url, иначе сервер продукта
     */
    public static final String API_URL_PROPERTY = "startfilm.api.url";
    /**
     * Id of the push notification channel that createNotificationChannels registers; notifications
     * meant for that channel must use the same id.
     */
    public static final String PUSH_CHANNEL_ID = "push";

    /**
     * Assigned in onCreate; createNotificationChannels reads strings and system services through
     * it, so it must be set before that method runs.
     */
    public static App context;
    public static SharedPrefCustom sp;
    public static Repository repo;
    /**
     * A plain static with no persistence, so its value is lost whenever the process is recreated.
     */
    public static ScreenInfo referer_screen_info;
    /** Пересчитать кнопку подписки в боковом меню (после входа) */
    public static final MutableLiveData<Boolean> renewSideButton = new MutableLiveData<>();
    /** Позиция, на которой закрыт плеер */
    public static long currentPosition;
    public static boolean isPlayerJustClosed;
    private static ExperimentsHandler expHandler;
    private static AppDatabase db;
    private static FirebaseRemoteConfigHelper remoteConfig;
    private static SimpleCache downloadCache;
    private static DownloadManager downloadManager;
    private static DownloadTracker downloadTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, because createNotificationChannels at the end of onCreate
        // goes through this static field.
        context = this;
        sp = new SharedPrefCustom(this);
        // The installation id is generated once and then kept in preferences, while the session id
        // below is replaced on every process start.
        if (sp.getInstallationId() == null)
            sp.setInstallationId(UUID.randomUUID().toString());
        sp.setSessionId(UUID.randomUUID().toString());
        expHandler = new ExperimentsHandler(sp);
        // With fallbackToDestructiveMigration, Room drops and recreates the tables when the schema
        // version changes without a migration, and the stored rows are lost.
        db = Room.databaseBuilder(this, AppDatabase.class, "startfilm.db").fallbackToDestructiveMigration().build();

        // The interceptor checks connectivity before chain.proceed, so when offline no request is
        // sent and callers get NoConnectivityException.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    if (!NetworkUtil.isOnline(this))
                        throw new NoConnectivityException();
                    return chain.proceed(chain.request());
                })
                .build();
        // A system property, if set, overrides the default domain. The callback executor posts to
        // the main looper, so Retrofit callbacks run on the UI thread. The scalars converter is
        // added before Gson, so String responses stay raw text and other types go to Gson.
        StartFilmApi api = new Retrofit.Builder()
                .baseUrl(System.getProperty(API_URL_PROPERTY, FrMovieData.API_DOMAIN))
                .client(client)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(StartFilmApi.class);
        // Must come after the API, the database and the preferences, because the Repository takes
        // all three.
        repo = new Repository(api, db.serverDao(), sp);

        // Скачивания ExoPlayer: кэш в папке приложения на внешнем хранилище
        ExoDatabaseProvider databaseProvider = new ExoDatabaseProvider(this);
        // NoOpCacheEvictor never evicts, so downloaded media stays in the cache directory until it
        // is removed explicitly.
        downloadCache = new SimpleCache(new File(getExternalFilesDir(null), "downloads"),
                new NoOpCacheEvictor(), databaseProvider);
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        // Runnable::run executes each submitted task directly on the thread that submits it, with
        // no separate pool.
        downloadManager = new DownloadManager(this, databaseProvider, downloadCache, httpDataSourceFactory, Runnable::run);
        // The tracker shares the same HTTP factory and manager, so downloads it starts use this
        // cache.
        downloadTracker = new DownloadTracker(this, httpDataSourceFactory, downloadManager);

        remoteConfig = new FirebaseRemoteConfigHelper();
        createNotificationChannels();
        // Without a stored account id, AppsFlyer tracking is not started here;
        // startTrackingAppsflyer stays public so it can be started later.
        if (sp.getAccountId() != null)
            startTrackingAppsflyer();
    }

    public static App getContext() {
        return context;
    }

    public static SharedPrefCustom getSp() {
        return sp;
    }

    public static Repository getRepo() {
        return repo;
    }

    public static ExperimentsHandler getExpHandler() {
        return expHandler;
    }

    public static AppDatabase getDb() {
        return db;
    }

    public static SimpleCache getDownloadCache() {
        return downloadCache;
    }

    public static DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public static DownloadTracker getDownloadTracker() {
        return downloadTracker;
    }

    public static FirebaseRemoteConfigHelper getRemoteConfig() {
        return remoteConfig;
    }

    /**
     * Reads preferences on every call, so it reflects a profile switch at once.
     */
    public static String getCurrentProfileId() {
        return sp.getProfileId();
    }

    public static ScreenInfo getReferer_screen_info() {
        return referer_screen_info;
    }

    public static void setReferer_screen_info(ScreenInfo referer_screen_info) {
        App.referer_screen_info = referer_screen_info;
    }

    /**
     * Канал уведомлений для push-сообщений (Android 8+)
     */
    public static void createNotificationChannels() {
        // NotificationChannel exists only from Android O, so older versions skip this. Creating a
        // channel whose id already exists updates it rather than adding a duplicate, so repeated
        // calls are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(PUSH_CHANNEL_ID,
                    context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public void startTrackingAppsflyer() {
        AppsFlyerLib.getInstance().startTracking(this);
    }
}
