package ru.fenledor.record.service;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.fenledor.record.App;
import ru.fenledor.record.R;
import ru.fenledor.record.manager.FileManager;
import ru.fenledor.record.manager.FilesCallback;

/**
 * Bound service that queues files with the system DownloadManager and shows its own progress
 * notification per download, keyed by the download id cast to int.
 */
public class DownloadService extends Service {
    public static final long INVALID_ID = -1;
    private static final String PARAM_DOWNLOAD_ID = "DOWNLOAD_ID";
    private static final String PARAM_COMMAND = "COMMAND";
    private static final String COMMAND_REMOVE = "REMOVE";
    /**
     * Fallback total of 200000000 bytes, used when the server reports no size, so the progress bar
     * still moves.
     */
    private static final int DEFAULT_FILE_SIZE = 200000000;
    /**
     * Poll interval in milliseconds for the tracking thread in createNotification.
     */
    private static final int UPDATE_DELAY = 500;
    DownloadManager mDownloadManager;
    DownloadServiceBinder mBinder = new DownloadServiceBinder();
    NotificationManager mNotifyManager;
    private Context mContext;
    /**
     * URLs already handed to download in this service instance; the list is never cleared on
     * success, so each URL is downloaded at most once per service lifetime. A download that fails
     * or is cancelled gives its URL back, so it can be tried again.
     */
    private List<String> mDownloadedUrls = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onCreate() {
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        mContext = this;
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns the DownloadManager id, or INVALID_ID when the URL was already requested or enqueue
     * threw SecurityException.
     */
    public long download(String url, String path, String title) {
        long id = INVALID_ID;
        if(mDownloadedUrls.indexOf(url) < 0) {

            // The URL is recorded before enqueueing, so the catch below must take it out again for
            // a later retry to work.
            mDownloadedUrls.add(url);

            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setDescription("Downloading..");
                request.setTitle(title);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
                // path is relative to the public Music directory.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, path);
                id = mDownloadManager.enqueue(request);
            } catch (SecurityException e) {
                mDownloadedUrls.remove(mDownloadedUrls.indexOf(url));
            }
        }
        return id;
    }

    public void remove(long id) {
        mDownloadManager.remove(id);
    }

    /**
     * The download id is the request code, so each download's notification keeps its own cancel
     * PendingIntent.
     */
    public PendingIntent cancelPendingIntent(long id) {
        Intent intent = new Intent(mContext, FileReceiver.class);
        intent.putExtra(PARAM_DOWNLOAD_ID, id);
        intent.putExtra(PARAM_COMMAND, COMMAND_REMOVE);
        return PendingIntent.getBroadcast(mContext, (int) id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Shows an indeterminate ongoing notification, then polls DownloadManager on a new thread
     * until the download succeeds, fails or its row disappears, reporting to progressCallback.
     */
    public void createNotification(final long downloadId, String title, String subTitle, final FilesCallback progressCallback) {
        // Each download has its own builder, so its progress updates keep its own title and cancel
        // action.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(title).setContentText(subTitle);
        builder.setSmallIcon(R.drawable.ic_file_download);
        builder.setProgress(0, 0, true);
        builder.setOngoing(true);

        mNotifyManager.notify((int) downloadId, builder.build());

        // Looked up once before the thread starts, so callbacks always receive the link known at
        // this moment.
        final String link = getFileManager().getLink(downloadId);

        // Track download
        Thread downloadProcess = new Thread(() -> {
            boolean downloading = true;
            while (downloading) {

                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(downloadId);

                Cursor cursor = mDownloadManager.query(q);

                // An empty cursor means the row no longer exists; it and a failed download are
                // treated as a cancelled download.
                if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_FAILED) {
                    long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    // STATUS_SUCCESSFUL ends the loop; pending, running and paused downloads keep
                    // polling every UPDATE_DELAY.
                    if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                        downloading = false;

                        mNotifyManager.cancel((int) downloadId);

                        if (progressCallback != null) {
                            progressCallback.onFileDownloaded(link, true);
                        }

                    } else {

                        if(bytes_total <= 0) {
                            bytes_total = DEFAULT_FILE_SIZE;
                        }

                        // Progress is on a 0 to 10 scale, e.g. 45 of 100 bytes gives round(4.5) =
                        // 5.
                        int p = (int) Math.round(bytes_downloaded / (double) bytes_total * 10);
                        builder.setProgress(10, p, false);
                        mNotifyManager.notify((int) downloadId, builder.build());

                        // A null callback ends the thread after the first progress update.
                        if (progressCallback == null) {
                            cursor.close();
                            return;
                        }

                        progressCallback.onFileProgress(link, bytes_downloaded, bytes_total);
                    }

                } else {
                    // Cancelled
                    downloading = false;

                    mNotifyManager.cancel((int) downloadId);
                    mDownloadedUrls.remove(link);

                    if (progressCallback != null) {
                        progressCallback.onFileDownloaded(link, false);
                    }

                }
                // Closed on every pass, since a new query is made each iteration.
                cursor.close();

                try {
                    Thread.sleep(UPDATE_DELAY);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        });
        downloadProcess.start();

        // Set cancel button
        builder.addAction(R.drawable.ic_close, getString(R.string.cancel), cancelPendingIntent(downloadId));

        // Trigger viewing to show the cancel button
        mNotifyManager.notify((int) downloadId, builder.build());

    }

    private FileManager getFileManager() {
        return App.getApplication().getFileManager();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    public class DownloadServiceBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * Handles the notification cancel button by removing the download whose id is in the extras; a
     * missing id reads as 0.
     */
    public static class FileReceiver extends BroadcastReceiver {
        public FileReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra(PARAM_COMMAND);
            // Assumes the COMMAND extra is present; an intent without it throws here.
            if (command.equals(COMMAND_REMOVE)) {
                App.getApplication().getFileManager().getDownloadService().remove(intent.getLongExtra(PARAM_DOWNLOAD_ID, 0));
            }
        }
    }
}
