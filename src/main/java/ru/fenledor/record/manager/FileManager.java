/*
 * Downloads and removes the media files of RadioItem entries through DownloadService, which is
 * bound on construction. setFile picks the item that download and remove act on. download hands
 * the media URL to the service, records the download id against that URL and passes this object as
 * the notification callback. The relay methods at the end then forward progress, completion and
 * removal events to every registered FilesCallback. Static helpers locate the downloads folder
 * under the public Music directory, find an item's downloaded file by the same naming rule, and
 * turn an .aac file into .mp4.
 */
package ru.fenledor.record.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import ru.fenledor.record.data.RadioItem;
import ru.fenledor.record.service.DownloadService;

public class FileManager implements FilesCallback {

    private static final int INVALID_ID = 0;
    /**
     * This folder name is used both in the relative path given to the service and as the subfolder
     * created under Music.
     */
    private static final String DOWNLOADS_PATH = "RadioRecordDownloads";

    /**
     * Maps each download id to its media URL; setLink fills it.
     */
    private LongSparseArray<String> mDownloadsMap = new LongSparseArray<>();
    private RadioItem mItem;

    /**
     * Duplicates are kept, so a callback registered twice receives every event twice.
     */
    private ArrayList<FilesCallback> mProgressCallbacks = new ArrayList<>();
    private Context mContext;
    private DownloadService mDownloadService;

    public FileManager(Context context) {
        mContext = context;

        Intent downloadServiceIntent = new Intent(context, DownloadService.class);
        // Binding finishes asynchronously, so getDownloadService returns null until
        // onServiceConnected has run.
        loadDownloadService(downloadServiceIntent);
    }

    public void registerFilesCallback(FilesCallback onFileChangeListener) {
        mProgressCallbacks.add(onFileChangeListener);
    }

    public void unregisterFilesCallback(FilesCallback onFileChangeListener) {
        int index = mProgressCallbacks.indexOf(onFileChangeListener);
        if (index >= 0) {
            mProgressCallbacks.remove(index);
        }
    }

    public void setFile(RadioItem item) {
        mItem = item;
    }

    public boolean remove() {
        boolean result = false;
        if (mItem != null && mItem.getDownloadedMediaUri() != null) {
            File file = new File(mItem.getDownloadedMediaUri().replace("file:///", ""));
            if (result = file.delete()) {
                mItem.setDownloadedMediaUri(null);
                onFileRemoved(mItem);
            }
        }
        return result;
    }

    /**
     * This requires setFile to have been called and the service to be bound. The file is named
     * after the item's toString plus .mp3, which is the same rule getDownloadedFile uses to find
     * it later.
     */
    public boolean download() throws IOException {
        boolean isDownloading = false;

        String url = mItem.getMediaUrl();
        String filename = mItem.toString() + ".mp3";
        String path = DOWNLOADS_PATH + "/" + filename;

        // enqueue the file in the download service
        long id = getDownloadService().download(url, path, mItem.toString());
        // A negative id means the service did not accept the download, so nothing is recorded and
        // false is returned.
        if (id >= 0) {
            setLink(id, url);
            getDownloadService().createNotification(id, mItem.toString(), "Download in progress", this);
            isDownloading = true;
        }
        return isDownloading;
    }

    public void setLink(long downloadId, String url) {
        mDownloadsMap.put(downloadId, url);
    }

    public String getLink(long downloadId) {
        return mDownloadsMap.get(downloadId);
    }


    /**
     * Returns the new .mp4 path on success and deletes the source file. It returns an empty string
     * when the file is null, its suffix is not aac, or conversion throws. The suffix is the text
     * after the last dot, so song.aac gives aac; a name with no dot makes the whole name the
     * suffix.
     */
    public static String convertFile(File file) {
        String dest = "";
        if (file != null) {
            String fileName = file.getName();
            String suffix = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
            if (suffix.equals("aac")) {

                try {
                    AACTrackImpl aacTrack = new AACTrackImpl(new FileDataSourceImpl(file.getAbsolutePath()));
                    Movie movie = new Movie();
                    movie.addTrack(aacTrack);
                    Container mp4file = new DefaultMp4Builder().build(movie);

                    // For example, /music/song.aac becomes /music/song.mp4.
                    dest = file.getAbsolutePath().replace("aac", "mp4");
                    // try-with-resources closes the channel even when writing throws, and the
                    // catch below then reports an empty result.
                    try (FileChannel fc = new FileOutputStream(
                            new File(dest)).getChannel()) {
                        mp4file.writeContainer(fc);
                    }
                    file.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                    dest = "";
                }

            }
        }
        return dest;
    }
    /**
     * Creates the Music directory and then its RadioRecordDownloads subfolder if they are missing.
     * mkdir results are ignored, and only createNewFile can throw IOException here.
     */
    public static File getPathForDownloads() throws IOException {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        path.mkdir();
        path = new File(path + "/" + DOWNLOADS_PATH);
        path.mkdir();
        path.createNewFile();
        return path;
    }

    @Nullable
    public static String getDownloadedFile(RadioItem radioItem) {
        try {
            String path = getPathForDownloads() + "/" + radioItem.toString() + ".mp3";
            File file = new File(path);
            if (file.exists()) {
                return "file:///" + file.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public DownloadService getDownloadService() {
        return mDownloadService;
    }

    private void loadDownloadService(Intent downloadServiceIntent) {
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mDownloadService = ((DownloadService.DownloadServiceBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        mContext.bindService(downloadServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Each event from the service is logged and then forwarded to the registered callbacks in
     * registration order.
     */
    @Override
    public void onFileProgress(String url, long downloaded, long total) {
        Log.d("PREGORESS", downloaded + "/" + total);
        for (FilesCallback callback : mProgressCallbacks) {
            callback.onFileProgress(url, downloaded, total);
        }
    }

    @Override
    public void onFileDownloaded(String url, boolean success) {
        Log.d("PREGORESS", success + "/");
        for (FilesCallback callback : mProgressCallbacks) {
            callback.onFileDownloaded(url, success);
        }
    }

    @Override
    public void onFileRemoved(RadioItem item) {
        for (FilesCallback callback : mProgressCallbacks) {
            callback.onFileRemoved(item);
        }
    }
}
