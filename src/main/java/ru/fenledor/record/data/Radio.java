/*
 * Builds the list of radio stations from resource arrays and tracks which item is playing or
 * recording, so lists handed to the UI carry those states. A single lazily created instance holds
 * the current item id, playlist id, playback state and record flag, which callers set through the
 * setters. init must supply a Context before any station or order method runs. getStations places
 * stations in the user's saved order, kept in default SharedPreferences as an indexed array, and
 * each lookup method rebuilds that full list and searches it.
 */
package ru.fenledor.record.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v7.preference.PreferenceManager;

import com.devbrackets.android.playlistcore.service.PlaylistServiceCore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.fenledor.record.R;
import ru.fenledor.record.manager.FileManager;
import ru.fenledor.record.models.Audio;
import ru.fenledor.record.settings.Settings;

public class Radio {
    /**
     * Playlist id shared by all station items, which sets them apart from track playlists.
     */
    private static final int RADIO_PLAYLIST_ID = 0;
    private static Radio sInstance = null;
    private long mCurrentId = 0;
    private long mCurrentPlaylistId = RADIO_PLAYLIST_ID;
    private PlaylistServiceCore.PlaybackState mPlaybackState = PlaylistServiceCore.PlaybackState.STOPPED;

    private Context mContext;
    private boolean mRecordState = false;

    private Radio() {}

    public static Radio getInstance() {
        if (sInstance == null) {
            sInstance = new Radio();
        }

        return sInstance;
    }

    /**
     * Returns the singleton so calls can chain; it is non-null only if getInstance ran first.
     */
    public Radio init(Context context) {
        mContext = context;

        return sInstance;
    }

    public void setCurrentId(long currentId) {
        this.mCurrentId = currentId;
    }

    public void setPlaybackState(PlaylistServiceCore.PlaybackState playbackState) {
        this.mPlaybackState = playbackState;
    }

    public void setCurrentPlaylistId(long currentPlaylistId) {
        this.mCurrentPlaylistId = currentPlaylistId;
    }

    public void setRecordState(boolean recordState) {
        this.mRecordState = recordState;
    }

    /**
     * Every track is reset to STOPPED and given its downloaded file URI when FileManager finds
     * one. Only the track matching both the current playlist id and the current id gets the stored
     * playback state. A null list is returned as null.
     */
    public List<RadioItem> getTracksWithPlaybackStates(List<RadioItem> tracks) {
        if (tracks != null) {
            for (RadioItem track : tracks) {
                track.setPlaybackState(PlaylistServiceCore.PlaybackState.STOPPED);

                String downloadedUri = FileManager.getDownloadedFile(track);
                if (downloadedUri != null) {
                    track.setDownloadedMediaUri(downloadedUri);
                }

                if (track.getPlaylistId() == mCurrentPlaylistId && track.getId() == mCurrentId) {
                    track.setPlaybackState(mPlaybackState);
                }
            }
        }

        return tracks;
    }

    public ArrayList<RadioItem> getStations() {
        String[] prefixes = mContext.getResources().getStringArray(R.array.radio_pref);
        String[] name = mContext.getResources().getStringArray(R.array.radio);
        TypedArray bg = mContext.getResources().obtainTypedArray(R.array.bg);
        ArrayList<RadioItem> stations = new ArrayList<>();
        // Each slot starts as null so that set() below can put a station at any display position,
        // whatever order the stations are built in.
        ArrayList<String> order = getOrder();
        for (int j = 0; j < order.size(); j++) {
            stations.add(null);
        }
        for (int i = 0; i < order.size(); i++) {
            RadioItem.Stream stream = new RadioItem.Stream();
            // The alternative setting switches host and ports; each station gets four bitrate URLs
            // built from its prefix.
            if( Settings.isAlternative() ) {
                stream.stream_32 = "http://air2.stream-host.example:9001/" + prefixes[i] + "_aac";
                stream.stream_64 = "http://air2.stream-host.example:9001/" + prefixes[i] + "_aac_64";
                stream.stream_128 = "http://air2.stream-host.example:9002/" + prefixes[i] + "_128";
                stream.stream_320 = "http://air2.stream-host.example:9003/" + prefixes[i] + "_320";
            } else {
                stream.stream_32 = "http://air.stream-host.example:805/" + prefixes[i] + "_aac";
                stream.stream_64 = "http://air.stream-host.example:805/" + prefixes[i] + "_aac_64";
                stream.stream_128 = "http://air.stream-host.example:805/" + prefixes[i] + "_128";
                stream.stream_320 = "http://air.stream-host.example:805/" + prefixes[i] + "_320";
            }

            int image_id;
            try {
                // Looks up a drawable named ic_ plus the prefix by reflection; if no such field
                // exists, the generic ic_rr icon is used.
                Class res = R.drawable.class;
                Field field = res.getField("ic_" + prefixes[i]);
                image_id = field.getInt(null);
            }
            catch (Exception e) {
                image_id = R.drawable.ic_rr;
                e.printStackTrace();
            }

            // Backgrounds cycle through the bg array: with 3 backgrounds, the station at resource
            // index 4 gets background 4 % 3 = 1.
            RadioItem radio = new RadioItem(
                    stream,
                    "file:///android_asset/" + prefixes[i] + "_600.jpg",
                    name[i],
                    prefixes[i],
                    image_id,
                    bg.getResourceId(i % bg.length(), 0));

            // The id is the station's index in the resource arrays, not its display position, so
            // ids stay stable when the user reorders.
            radio.setId(i);
            radio.setPlaylistId(RADIO_PLAYLIST_ID);

            if (mCurrentId == i && mCurrentPlaylistId == RADIO_PLAYLIST_ID) {
                radio.setPlaybackState(mPlaybackState);
                radio.setRecordState(mRecordState);
            }

            // Places the station at its prefix's position in the saved order.
            stations.set(order.indexOf(prefixes[i]), radio);
        }
        bg.recycle();

        return stations;
    }

    public List<RadioItem> getStations(Map<String, Audio> tracks) {
        ArrayList<RadioItem> stations = getStations();

        for(RadioItem station : stations) {
            // Only stations with a non-null entry under their prefix get the now-playing song and
            // artist; the others keep the values set by the constructor.
            if (tracks.containsKey(station.getRadioPrefix()) && tracks.get(station.getRadioPrefix()) != null) {
                station.setSong(tracks.get(station.getRadioPrefix()).getSong());
                station.setArtist(tracks.get(station.getRadioPrefix()).getArtist());
            }
        }

        return stations;
    }

    /**
     * id is the resource index assigned in getStations; returns null when no station has it.
     */
    public RadioItem getStation(long id){
        ArrayList<RadioItem> radioItems = getStations();
        for (RadioItem item : radioItems) {
            if(item.getId() == id)
                return item;
        }
        return null;
    }

    /**
     * Returns the display position of the station with the same prefix, or -1 when none matches.
     */
    public int getPosition(RadioItem radioItem){
        int i = 0;
        for (RadioItem item : getStations()) {
            if(item.getRadioPrefix().equals(radioItem.getRadioPrefix()))
                return i;
            i++;
        }
        return -1;
    }

    public int getPosition(int item_id) {
        int i = 0;
        for (RadioItem item : getStations()) {
            if(item.getId() == item_id)
                return i;
            i++;
        }
        return -1;
    }

    /**
     * An unknown prefix falls back to the station with id 0, which is the first entry of the
     * resource arrays, not necessarily the first one displayed.
     */
    public RadioItem getStation(String prefix) {
        for (RadioItem item : getStations()) {
            if(item.getRadioPrefix().equals(prefix))
                return item;
        }
        return getStation(0);
    }

    public void saveOrder(String[] items)
    {
        saveArray (items, "order", mContext);
    }

    /**
     * Reconciles the saved order with the current prefixes: saved entries no longer in the
     * resources are dropped and new prefixes are appended. Example: saved [b, x, a] with resources
     * [a, b, c] gives unknown [x], then order [b, a], leftover [c], and the result [b, a, c].
     */
    public ArrayList<String> getOrder() {
        ArrayList<String> order = new ArrayList<String>(Arrays.asList(loadArray("order", mContext)));
        ArrayList<String> prefixes = new ArrayList<String>(Arrays.asList(mContext.getResources().getStringArray(R.array.radio_pref)));

        ArrayList<String> unknown = new ArrayList<String>(order);
        unknown.removeAll(prefixes);
        order.removeAll(unknown);
        prefixes.removeAll(order);
        order.addAll(prefixes);

        return order;
    }

    /**
     * Writes the length under name_size and each element under name_i; commit writes synchronously
     * and returns whether it succeeded. Entries past a shorter new length remain, but loadArray
     * ignores them.
     */
    public static boolean saveArray(String[] array, String arrayName, Context mContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(arrayName +"_size", array.length);
        for(int i=0;i<array.length;i++)
            editor.putString(arrayName + "_" + i, array[i]);
        return editor.commit();
    }

    public static String[] loadArray(String arrayName, Context mContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // With nothing saved the size is 0 and an empty array is returned; a missing element reads
        // as null.
        int size = prefs.getInt(arrayName +"_size", 0);
        String array[] = new String[size];
        for(int i=0;i<size;i++)
            array[i] = prefs.getString(arrayName + "_" + i, null);
        return array;
    }
}
