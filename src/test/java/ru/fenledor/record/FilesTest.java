/*
 * Robolectric tests of recording a live stream to files and of listing, playing and deleting those
 * recordings. They also cover queuing, tracking, cancelling and removing track downloads through
 * DownloadManager. Each test registers mock HTTP answers or writes files straight into the
 * recordings or downloads folder, launches the activity and drives views, context menus and
 * broadcasts. It then checks the folders, the shadowed system services and the playlist manager.
 * The static helpers build the inputs: sized files with a fixed retriever duration, a run of ADTS
 * frames for the AAC path, and a two-track list opened in the full player. Many checks poll with
 * waitFor because recording, conversion and download progress finish asynchronously.
 */
package ru.fenledor.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.coremedia.iso.IsoFile;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore.PlaybackState;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;
import ru.fenledor.record.data.RadioItem;
import ru.fenledor.record.manager.FileManager;
import ru.fenledor.record.manager.FilesCallback;
import ru.fenledor.record.manager.PlaylistManager;
import ru.fenledor.record.tracks.TrackFragment;

public class FilesTest extends AppTest {

    /**
     * A file as a download or recording leaves it, with the duration the retriever reads.
     */
    private static File file(File folder, String name, int size) throws Exception {
        File file = new File(folder, name);
        // The bytes are all zero and only their count matters, because the recordings list shows
        // the size: 2048 bytes appears as 2 kB.
        Files.write(file.toPath(), new byte[size]);
        // The shadow retriever reports 125000 ms for this exact absolute path, which a recordings
        // row shows as 2:05 (125 s is 2 min 5 s).
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        return file;
    }

    /**
     * ADTS frames of AAC LC, 44.1 kHz stereo, with silent payloads.
     */
    private static byte[] adts(int frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each frame is the 7-byte header plus 16 payload bytes, so every frame is 23 bytes long
        // and 50 frames make 1150 bytes.
        int length = 7 + 16;
        for (int i = 0; i < frames; i++) {
            // The 13-bit frame length is split over three header bytes. For 23, the top two bits
            // go into the fourth byte (23 >> 11 = 0) and the next eight into the fifth (23 >> 3 =
            // 2). The low three go into the top of the sixth ((23 & 7) << 5 = 0xE0, and OR 0x1F
            // gives 0xFF).
            out.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x80 | (length >> 11)),
                    (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC}, 0, 7);
            out.write(new byte[16], 0, 16);
        }
        return out.toByteArray();
    }

    /**
     * Plays a track of a two-track list and opens the full player over the list.
     */
    private static View playTrack(NavActivity activity, int position) {
        // Two tracks, a and b, go in, so position 0 or 1 picks one of them; the list must be idle
        // before its rows exist and can be clicked.
        activity.loadFragment(TrackFragment.newInstance(Arrays.asList(track("a"), track("b")), "Top"), false);
        idle();
        list(activity).getChildAt(position).performClick();
        // Opening the player after the click makes R.id.player show the clicked track, and callers
        // read its download and remove buttons from that view.
        activity.onUIAction(NavActivity.UI_COMMANDS.OPEN_PLAYER);
        idle();
        return activity.findViewById(R.id.player);
    }

    private static File[] recordings() throws IOException {
        // The array length is the number of files the app has written to the recordings folder or
        // the test has placed there.
        return PlaylistManager.getPathForRecordings().listFiles();
    }

    private static void record(NavActivity activity) throws Exception {
        // The same button both starts and stops recording, so each call toggles it once. The
        // service start the click sends is delivered before the test goes on.
        activity.findViewById(R.id.player).findViewById(R.id.record).performClick();
        deliverStartedServices();
    }

    @Test
    public void theRecordButtonWritesTheStreamUntilItIsPressedAgain() throws Exception {
        // The stream is 200 KiB of the byte 7 throttled to 8 KiB per 50 ms, so sending all of it
        // takes about 25 × 50 = 1250 ms. Stopping well before that leaves a strict prefix on disk.
        byte[] stream = new byte[200 * 1024];
        Arrays.fill(stream, (byte) 7);
        answers.put("rr_128", new MockResponse().setBody(new Buffer().write(stream)).throttleBody(8 * 1024, 50, TimeUnit.MILLISECONDS));
        NavActivity activity = launch();
        tapStation(activity, 0);
        idleFor(PREPARE_DELAY);
        record(activity);
        PlaylistManager manager = app().getPlaylistManager();
        View button = activity.findViewById(R.id.player).findViewById(R.id.record);
        // The test polls until the manager reports recording and the button carries an animation;
        // both must hold before the second press.
        waitFor(() -> manager.isRecording() && button.getAnimation() != null);

        record(activity);
        // Stopping must clear both the recording flag and the button animation.
        waitFor(() -> !manager.isRecording() && button.getAnimation() == null);
        File[] files = recordings();
        assertEquals(1, files.length);
        // The expected name is the station title, then three two-digit groups joined by dots and
        // three joined by hyphens, with an mp3 extension for the 128 stream.
        assertTrue(files[0].getName().matches("Radio Record - \\d\\d\\.\\d\\d\\.\\d\\d - \\d\\d-\\d\\d-\\d\\d\\.mp3"));
        byte[] written = Files.readAllBytes(files[0].toPath());
        assertTrue(written.length > 0 && written.length < stream.length);
        // The file must equal the first bytes of the stream exactly, so nothing was dropped,
        // reordered or padded while writing.
        assertArrayEquals(Arrays.copyOf(stream, written.length), written);
    }

    @Test
    public void aRecordingPausedBeforeTheStreamAnswersDoesNotStart() throws Exception {
        // The headers are held back 300 ms, so the pause below arrives while the stream has not
        // answered yet.
        answers.put("rr_128", new MockResponse().setHeadersDelay(300, TimeUnit.MILLISECONDS)
                .setBody(new Buffer().write(new byte[200 * 1024])).throttleBody(8 * 1024, 50, TimeUnit.MILLISECONDS));
        NavActivity activity = launch();
        tapStation(activity, 0);
        idleFor(PREPARE_DELAY);
        record(activity);
        app().getPlaylistManager().invokePausePlay();
        idle();
        // The 800 ms sleep outlasts the 300 ms header delay, so a recording that started late
        // would already show in the flag read next.
        Thread.sleep(800);
        assertFalse(app().getPlaylistManager().isRecording());
    }

    @Test
    public void anAacRecordingIsWrappedIntoMp4WhenItEnds() throws Exception {
        // Fifty frames of 23 bytes make 1150 bytes, sent in one unthrottled body, so the stream
        // ends and the recording stops with no second press.
        byte[] frames = adts(50);
        answers.put("rr_aac_64", new MockResponse().setBody(new Buffer().write(frames)));
        // Choosing the AAC bitrate makes the station play rr_aac_64, which is why the answer above
        // is registered under that name.
        app().getPlaylistManager().setBitrate(PlaylistManager.BITRATE_AAC);
        NavActivity activity = launch();
        tapStation(activity, 0);
        idleFor(PREPARE_DELAY);
        record(activity);
        // This passes only when a single file remains, it has the mp4 extension and recording is
        // over, so the raw AAC file must be replaced rather than kept beside the mp4.
        waitFor(() -> {
            File[] files = recordings();
            return files.length == 1 && files[0].getName().endsWith(".mp4") && !app().getPlaylistManager().isRecording();
        });
        File mp4 = recordings()[0];
        assertTrue(mp4.getName().startsWith("Radio Record - "));
        // IsoFile parses the result as an ISO media file; a movie box shows the frames were
        // wrapped in a container, not just renamed.
        assertNotNull(new IsoFile(mp4.getAbsolutePath()).getMovieBox());
        // Converting an mp3 name that was never written returns the empty string instead of a
        // path.
        assertEquals("", FileManager.convertFile(new File(mp4.getParent(), "plain.mp3")));
    }

    @Test
    public void recordingsAreListedPlayedAndRemoved() throws Exception {
        File folder = PlaylistManager.getPathForRecordings();
        // Only this name follows the recording pattern; the second file is expected to be left out
        // of the list.
        File recording = file(folder, "Radio Record - 12.12.26 - 07-00-00.mp3", 2048);
        file(folder, "unnamed.mp3", 10);
        NavActivity activity = launch();
        clickOptionsItem(activity, R.id.nav_recordings);
        assertEquals(1, list(activity).getChildCount());
        View row = list(activity).getChildAt(0);
        // The row takes the station title as artist, the dotted group of the name plus the size as
        // song (2048 bytes gives 2 kB) and the retriever duration as time.
        assertEquals("Radio Record", text(row, R.id.artist));
        assertEquals("12.12.26 (2 kB)", text(row, R.id.song));
        assertEquals("2:05", text(row, R.id.time));

        row.performClick();
        idle();
        // Tapping a recording plays its local file through a file URI built from the absolute
        // path.
        assertEquals("file:///" + recording.getAbsolutePath(), lastPlayed());

        // Context menu action 436 deletes the recording, which is also the current item at this
        // point.
        contextMenu(row).performIdentifierAction(436, 0);
        idle();
        assertFalse(recording.exists());
        assertEquals(0, list(activity).getAdapter().getItemCount());
        // With the playing recording gone, the playlist falls back to the rr station and stops
        // instead of playing another file.
        assertEquals("rr", app().getPlaylistManager().getCurrentItem().getRadioPrefix());
        assertEquals(PlaybackState.STOPPED, state());
    }

    @Test
    public void aDownloadIsQueuedOnceNotifiedAndPlayedFromItsCopy() throws Exception {
        NavActivity activity = launch();
        View player = playTrack(activity, 0);
        // A second tap on the same track must not queue it again, hence exactly one request below.
        player.findViewById(R.id.download).performClick();
        player.findViewById(R.id.download).performClick();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // The request fetches the track's mp3 URL and saves it as "artist - song.mp3" in
        // RadioRecordDownloads under Music.
        assertEquals("http://files.example/a.mp3", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("Music/RadioRecordDownloads/Artist - a.mp3"));
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        // The progress notification's first action is the cancel action.
        assertEquals(activity.getString(R.string.cancel), notification.actions[0].title.toString());

        // The copy is placed before the status turns successful, so the finished download is found
        // under the name the request used.
        file(FileManager.getPathForDownloads(), "Artist - a.mp3", 100);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Once the download is done, the player swaps the download button for the remove button.
        waitFor(() -> player.findViewById(R.id.remove).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, player.findViewById(R.id.download).getVisibility());
        activity.onBackPressed();
        idle();
        // Back in the list, the downloaded track's row gets its indicator.
        waitFor(() -> list(activity).getChildAt(0).findViewById(R.id.download_indicator).getVisibility() == View.VISIBLE);
        list(activity).getChildAt(0).findViewById(R.id.playButton).performClick();
        idle();
        // The row's play button now plays the local copy, not the remote URL.
        assertEquals("file:///" + new File(FileManager.getPathForDownloads(), "Artist - a.mp3").getAbsolutePath(), lastPlayed());
    }

    @Test
    public void aVanishedOrFailedDownloadEndsAndEachCancelActionRemovesItsOwnRequest() throws Exception {
        NavActivity activity = launch();
        View player = playTrack(activity, 1);
        // Action 995 on row 1 and then row 0 starts downloads of b and then a; the checks below
        // expect them to get request ids 0 and 1 in that order.
        contextMenu(list(activity).getChildAt(1)).performIdentifierAction(995, 0);
        contextMenu(list(activity).getChildAt(0)).performIdentifierAction(995, 0);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Thread.sleep(1100); // the first download's progress thread posts its notification again
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification notification = notifications.getNotification(0);
        // Notification 0 belongs to the first download, b, which the player is showing.
        assertEquals("Artist - b", notification.extras.getString(Notification.EXTRA_TITLE));
        // Sending the cancel action's saved intent removes only request 0, while request 1 for a
        // stays queued.
        activity.sendBroadcast(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        idle();
        assertEquals(0, downloads.query(new DownloadManager.Query().setFilterById(0)).getCount());
        assertEquals(1, downloads.query(new DownloadManager.Query().setFilterById(1)).getCount());
        // The player returns b to its download button with no progress bar, and a new tap queues
        // it again.
        waitFor(() -> player.findViewById(R.id.download).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, player.findViewById(R.id.progressBar).getVisibility());
        player.findViewById(R.id.download).performClick();
        assertEquals(2, shadowOf(downloads).getRequestCount());

        // A failed status for a's request must end that download and remove its notification.
        shadowOf(shadowOf(downloads).getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        waitFor(() -> notifications.getNotification(1) == null);
    }

    @Test
    public void removingADownloadUpdatesEveryListAndThePlaylist() throws Exception {
        File folder = FileManager.getPathForDownloads();
        // Four 100-byte downloads whose songs are a to d.
        List<File> files = Arrays.asList(file(folder, "Artist - a.mp3", 100), file(folder, "Artist - b.mp3", 100),
                file(folder, "Artist - c.mp3", 100), file(folder, "Artist - d.mp3", 100));
        NavActivity activity = launch();
        clickOptionsItem(activity, R.id.nav_downloads);
        // This removes whichever row comes first; the order of the rest is not assumed, hence the
        // character class below.
        contextMenu(list(activity).getChildAt(0)).performIdentifierAction(436, 0);
        idle();
        View row = list(activity).getChildAt(1);
        // The song column shows the song followed by the size, 100 bytes as 100 B.
        assertTrue(text(row, R.id.song).matches("[abcd] \\(100 B\\)"));
        row.performClick();
        idle();
        TrackFragment downloads = (TrackFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        PlaylistManager manager = app().getPlaylistManager();
        RadioItem playing = manager.getCurrentItem();
        // The playing item's song is the row's song text, size included.
        assertEquals(text(row, R.id.song), playing.getSong());
        String path = playing.getDownloadedMediaUri();

        // Removing another row must not disturb playback: the current item stays the same object
        // and nothing new is played.
        contextMenu(list(activity).getChildAt(0)).performIdentifierAction(436, 0);
        idle();
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertSame(playing, manager.getCurrentItem());
        assertEquals(path, lastPlayed());
        for (int i = 0; i < 2; i++) {
            // Removing the current item twice deletes the two files that are left.
            activity.remove(manager.getCurrentItem());
            idle();
        }
        for (File file : files) {
            assertFalse(file.exists());
        }
        assertEquals(0, list(activity).getAdapter().getItemCount());
        // The playlist keeps its four items after their files are deleted; only the list and the
        // folder become empty.
        assertEquals(4, manager.getItemCount());

        clickOptionsItem(activity, R.id.nav_radios);
        @SuppressWarnings("unchecked")
        List<FilesCallback> callbacks = (List<FilesCallback>) field(FileManager.class, "mProgressCallbacks", app().getFileManager());
        assertFalse(callbacks.contains(downloads));
    }

    @Test
    public void anItemWithoutALocalCopyHasNoDownloadedFileAndIsNotRemoved() throws Exception {
        RadioItem item = track("c");
        // Track c has no file in the downloads folder yet, so no path is found and remove reports
        // false.
        assertNull(FileManager.getDownloadedFile(item));
        FileManager fileManager = app().getFileManager();
        fileManager.setFile(item);
        assertFalse(fileManager.remove());
        file(FileManager.getPathForDownloads(), "Artist - c.mp3", 10);
        // Once a file named "Artist - c.mp3" appears, the same item resolves to it with no other
        // change.
        assertTrue(FileManager.getDownloadedFile(item).endsWith("RadioRecordDownloads/Artist - c.mp3"));
    }
}
