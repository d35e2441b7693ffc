/*
 * Sets up shared objects when the process starts and hands them out through getters. onCreate
 * builds a Retrofit client with Gson conversion for RRApi, starts MetaManager loading, initialises
 * the Radio and Track singletons with this context, then creates the FileManager and the
 * PlaylistManager, links them and fills the playlist with the radio stations. Some objects sit in
 * static fields reachable without an instance; others are instance fields read through
 * getApplication and synchronized getters. onTerminate undoes the playlist and metadata setup.
 * Static helpers send text to a share chooser or copy it to the clipboard.
 */
package ru.fenledor.record;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.fenledor.record.api.RRApi;
import ru.fenledor.record.data.DBHelper;
import ru.fenledor.record.data.Radio;
import ru.fenledor.record.data.Track;
import ru.fenledor.record.manager.FileManager;
import ru.fenledor.record.manager.MetaManager;
import ru.fenledor.record.manager.PlaylistManager;
import ru.fenledor.record.settings.Settings;

public class App extends MultiDexApplication {

    private static final String RR_API_URL = "http://www.stream-api.example/radioapi/";

    private static App sApplication;
    private static RRApi sRecordApi;
    private PlaylistManager mPlaylistManager; // Общий список воспроизведения для всех станций

    private MetaManager mMetaManager;        // Общий мета менеджер для получения мета данных
    private Radio mRadio;
    private Track mTrack;

    private static FileManager fileManager;
    private static Settings settings;
    private static DBHelper dbHelper;

    private Tracker mTracker;
    private RequestManager mGlide;

    @Override public void onCreate() {
        super.onCreate();
        // Set first so getApplication, which the static helpers, activities and fragments rely on,
        // returns this instance; it is null before onCreate and after onTerminate.
        sApplication = this;
        mGlide = Glide.with(getApplicationContext());

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(RR_API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Kept static so getApi works without an App reference, but it stays null until onCreate
        // has run.
        sRecordApi = retrofit.create(RRApi.class);
        mMetaManager = MetaManager.getInstance();
        mMetaManager.startLoad();

        // Radio must be initialised before the playlist setup below, because setParameters reads
        // its station list.
        mRadio = Radio.getInstance().init(this);
        mTrack = Track.getInstance().init(this);

        fileManager = new FileManager(this);
        mPlaylistManager = new PlaylistManager();
        // The playlist listens on this same FileManager instance, and onTerminate unregisters it
        // from that instance.
        mPlaylistManager.registerFilesListeners(fileManager);
        // Fills the shared playlist with every station known to Radio, passing 0 as the second
        // argument.
        mPlaylistManager.setParameters(mRadio.getStations(), 0);

        settings = new Settings();
        dbHelper = new DBHelper(this);
    }

    @Override public void onTerminate() {
        super.onTerminate();

        sApplication = null;

        // Runs before fileManager is cleared, because unregistering needs the instance.
        mPlaylistManager.unregisterFilesListeners(fileManager);
        mPlaylistManager = null;

        mMetaManager.stopLoad();
        mMetaManager = null;

        fileManager = null;
    }

    public synchronized PlaylistManager getPlaylistManager() {
        return mPlaylistManager;
    }

    public synchronized MetaManager getMetaManager() {
        return mMetaManager;
    }

    public static RRApi getApi() {
        return sRecordApi;
    }

    public static App getApplication() {
        return sApplication;
    }

    public static void share(String data) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, data);
        sendIntent.setType("text/plain");
        // Needed because the activity is started from the application context rather than from an
        // Activity.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().getApplicationContext().startActivity(sendIntent);
    }


    public static void copy(String data) {
        if (getApplication().getApplicationContext() != null) {
            ClipboardManager clipboard = (ClipboardManager) getApplication().getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
            // The text is copied as plain text under the clip label "label".
            ClipData clip = ClipData.newPlainText("label", data);
            clipboard.setPrimaryClip(clip);
        }
    }


    public synchronized Radio getRadio() {
        return mRadio;
    }

    public synchronized Track getTrack() {
        return mTrack;
    }

    public static Settings getSettings() {
        return settings;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    public static DBHelper getDbHelper() {
        return dbHelper;
    }

    /**
     * Возвращает стандартный трекер приложения для работы с гугл аналитикс.
     *
     * @return трекер
     */
    public synchronized Tracker getDefaultTracker() {
        // The tracker is created on the first call and reused after that; synchronized stops two
        // threads from creating two trackers.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    /**
     * Возвращает инстанс для GLIDE.
     *
     * @return RequestManager
     */
    public synchronized RequestManager getGlide() {
        return mGlide;
    }
}
