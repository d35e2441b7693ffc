/*
 * Polls the server for the track now playing on each station and pushes each fresh map, keyed by
 * station prefix, to registered listeners. startLoad begins a cycle in which loadMeta runs a
 * background request and schedules itself again 15 seconds later. stopLoad cancels the next
 * scheduled run. Listeners are held through weak references, so a listener that nothing else
 * references stops receiving updates. One instance is shared through getInstance.
 */
package ru.fenledor.record.manager;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.fenledor.record.App;
import ru.fenledor.record.models.Audio;
import ru.fenledor.record.models.AudioResponse;
import ru.fenledor.record.models.RecordResponse;

public class MetaManager {

    public interface TracksUpdatedListener {
        void onTracksUpdated(Map<String, Audio> map);
    }

    /**
     * This is the number of milliseconds between polls.
     */
    private static final int UPDATE_TIME = 15000;

    /**
     * The Handler is tied to the looper of the thread that first calls getInstance, and loadMeta
     * reschedules itself there.
     */
    private Handler mUpdateHandler = new Handler();
    private HashMap<String, Audio> mCurrentTracks = new HashMap<>();
    private static MetaManager sInstance;
    private List<WeakReference<TracksUpdatedListener>> mCallbackMetas = new ArrayList<>();

    private MetaManager() {

    }

    public static synchronized MetaManager getInstance() {
        if (sInstance == null) {
            sInstance = new MetaManager();
        }
        return sInstance;
    }

    public void startLoad() {
        loadMeta();
    }

    public void stopLoad() {
        mUpdateHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns the map from the latest finished poll; it is empty before the first poll completes.
     */
    public Map<String,Audio> getCurrentTracks() {
        return mCurrentTracks;
    }

    public void registerCallback(TracksUpdatedListener callback) {
        mCallbackMetas.add(new WeakReference<TracksUpdatedListener>(callback));
    }

    /**
     * Entries whose listener has already been collected are dropped as well.
     */
    public void unregisterCallback(TracksUpdatedListener callback) {
        Iterator<WeakReference<TracksUpdatedListener>> iterator = mCallbackMetas.iterator();
        while (iterator.hasNext()) {
            TracksUpdatedListener callbackMeta = iterator.next().get();
            if (callbackMeta == null || callbackMeta.equals(callback)) {
                iterator.remove();
            }
        }
    }

    final void loadMeta() {
        // Clearing pending posts first stops a repeated call from starting a second polling chain;
        // calling startLoad twice still leaves one scheduled run.
        mUpdateHandler.removeCallbacksAndMessages(null);
        LoadCurrentTracks task = new LoadCurrentTracks();
        task.execute();
        // stopLoad cancels only this post; a request already running still delivers its result.
        mUpdateHandler.postDelayed(this::loadMeta, UPDATE_TIME);
    }

    private class LoadCurrentTracks extends AsyncTask<Void, Void, HashMap<String, Audio>> {

        protected LoadCurrentTracks() {
        }

        @Override
        protected HashMap<String, Audio> doInBackground(Void... params) {
            HashMap<String, Audio> currentTracks = new HashMap<>();
            try {
                RecordResponse<List<AudioResponse>> trackResponse = App.getApi().getStationsNow().execute().body();
                if (trackResponse != null) {
                    for (AudioResponse audioResponse : trackResponse.getResult()) {
                        Audio currentAudio = Audio.fromData(audioResponse);
                        currentTracks.put(audioResponse.getPrefix(), currentAudio);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();

            }
            return currentTracks;
        }

        @Override
        protected void onPostExecute(HashMap<String, Audio> currentTracks) {
            super.onPostExecute(currentTracks);
            sendMeta(currentTracks);
        }

        private void sendMeta(HashMap<String, Audio> tracks) {
            // The map is replaced before listeners are notified, so getCurrentTracks already
            // returns the new map inside a listener.
            mCurrentTracks = tracks;
            for (WeakReference<TracksUpdatedListener> callbackMeta : mCallbackMetas) {
                TracksUpdatedListener listener = callbackMeta.get();
                if (listener != null) {
                    listener.onTracksUpdated(tracks);
                }
            }
        }

    }

}
