/*
 * Robolectric tests of playback: the now-playing poll, starting a station from its row, track
 * pause, resume and advance, and the playlist manager's allowed-position search. They also cover
 * bitrate and server choice, the sleep timer, headset, network and audio-focus reactions, the
 * media notification and the home-screen widget. The saved station order and the choice of player
 * wrapper are checked as well. Tests drive the app through taps, menus, broadcasts and direct
 * PlaylistManager calls, and advance the scheduler with idleFor so preparing and polling can
 * finish. Results are read from state(), the list of played URLs and the shadows of system
 * services.
 */
package ru.fenledor.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.devbrackets.android.exomedia.EMAudioPlayer;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore.PlaybackState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import ru.fenledor.record.manager.MetaManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.fenledor.record.data.Radio;
import ru.fenledor.record.data.RadioItem;
import ru.fenledor.record.helper.AudioApi;
import ru.fenledor.record.helper.MediaPlayerApi;
import ru.fenledor.record.manager.PlaylistManager;
import ru.fenledor.record.service.MediaService;
import ru.fenledor.record.station.StationDetailFragment;
import ru.fenledor.record.widget.RadioWidget;

public class PlaybackTest extends AppTest {

    @Test
    public void nowPlayingFillsEachStationRowAndFollowsThePlayingStation() throws Exception {
        // The chill entry has no artist but has a title, which fills that row's title view
        // instead.
        answer("stations/now/", "{\"result\":[{\"prefix\":\"rr\",\"artist\":\"Artist 1\",\"song\":\"Song 1\"},"
                + "{\"prefix\":\"chill\",\"title\":\"Title 2\",\"song\":\"Song 2\"}]}");
        NavActivity activity = launch();
        // Fifteen seconds of scheduler time are advanced so the poll runs before the rows are
        // read.
        idleFor(15000);
        waitFor(() -> text(list(activity).getChildAt(0), R.id.title).equals("Artist 1"));
        assertEquals("Song 1", text(list(activity).getChildAt(0), R.id.song));
        assertEquals("Title 2", text(list(activity).getChildAt(1), R.id.title));
        assertEquals("Song 2", text(list(activity).getChildAt(1), R.id.song));

        tapStation(activity, 0);
        // Once rr is playing, the next poll answer must reach both the mini and the full player.
        answer("stations/now/", "{\"result\":[{\"prefix\":\"rr\",\"artist\":\"Artist 3\",\"song\":\"Song 3\"}]}");
        idleFor(15000);
        View miniPlayer = activity.findViewById(R.id.player_mini);
        waitFor(() -> text(miniPlayer, R.id.title).equals("Artist 3"));
        assertEquals("Song 3", text(miniPlayer, R.id.song));
        assertEquals("Song 3", text(activity.findViewById(R.id.player), R.id.song));
    }

    @Test
    public void aFailedPollLeavesNoTracks() throws Exception {
        answer("stations/now/", "{\"result\":[{\"prefix\":\"rr\",\"artist\":\"Artist 1\",\"song\":\"Song 1\"}]}");
        launch();
        idleFor(15000);
        waitFor(() -> !MetaManager.getInstance().getCurrentTracks().isEmpty());
        // A 500 from the next poll must empty the current tracks rather than keep the old ones.
        answers.put("stations/now/", new okhttp3.mockwebserver.MockResponse().setResponseCode(500));
        idleFor(15000);
        waitFor(() -> MetaManager.getInstance().getCurrentTracks().isEmpty());
    }

    @Test
    public void rowTapOpensThePlayerAndPlaysTheStreamOfTheSavedBitrateAndServer() throws Exception {
        NavActivity activity = launch();
        tapStation(activity, 1);
        // A row tap shows the station detail in the player container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.player) instanceof StationDetailFragment);
        // With the settings as launched, the URL uses the alt server and the 128 stream.
        assertEquals("http://air2.stream-host.example:9002/chill_128", lastPlayed());
        idleFor(PREPARE_DELAY / 2);
        // Halfway through preparing, the row shows its loader.
        assertEquals(View.VISIBLE, list(activity).getChildAt(1).findViewById(R.id.loader).getVisibility());
        idleFor(PREPARE_DELAY / 2);
        assertEquals(PlaybackState.PLAYING, state());
        // Once playing, the row shows its pause button, and tapping it stops the stream rather
        // than pausing it.
        View pause = list(activity).getChildAt(1).findViewById(R.id.pause);
        assertEquals(View.VISIBLE, pause.getVisibility());
        pause.performClick();
        idle();
        assertEquals(PlaybackState.STOPPED, state());

        // Turning off alt_server and choosing 320 switches to the other host and port and to the
        // rock_320 stream.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("alt_server", false).commit();
        app().getPlaylistManager().setBitrate(PlaylistManager.BITRATE_320);
        tapStation(launch(), 2);
        assertEquals("http://air.stream-host.example:805/rock_320", lastPlayed());
    }

    @Test
    public void aTrackPausesAndResumesWhereAStreamStops() throws Exception {
        PlaylistManager manager = app().getPlaylistManager();
        manager.play(Arrays.asList(track("a"), track("b")), 0, 0, false);
        idle();
        assertEquals(PlaybackState.PLAYING, state());
        // A track pauses and resumes in place, unlike a stream, which stops instead.
        manager.invokePause();
        assertEquals(PlaybackState.PAUSED, state());
        manager.invokePlay();
        assertEquals(PlaybackState.PLAYING, state());
        // A single played entry shows that resuming reused the prepared track and did not start a
        // new play.
        assertEquals(1, played.size());
    }

    @Test
    public void allowedPositionsSkipItemsWithoutATrackAndWrap() {
        PlaylistManager manager = app().getPlaylistManager();
        // The searches below are expected to skip this item.
        RadioItem empty = new RadioItem(null, null, null, "Top", "none", "Artist");
        manager.setParameters(Arrays.asList(track("a"), empty, track("c")), 0);
        // From 1 the next allowed position is 2, skipping the empty item; from 3, past the end, it
        // wraps to 0.
        assertEquals(2, manager.findNextAllowedPosition(1));
        assertEquals(0, manager.findNextAllowedPosition(3));
        // Searching backward from 1 gives 0, and from -1 it wraps to the last index, 2.
        assertEquals(0, manager.findPreviousAllowedPosition(1));
        assertEquals(2, manager.findPreviousAllowedPosition(-1));
        assertTrue(manager.isNextAvailable());
        // A position beyond the three items yields the first item, not 5 mod 3 = 2.
        manager.setCurrentPosition(5);
        assertEquals("a", manager.getCurrentItem().getSong());
    }

    @Test
    public void aTrackPlaysTheNextWhenItEndsAndAStreamRestarts() throws Exception {
        PlaylistManager manager = app().getPlaylistManager();
        manager.play(Arrays.asList(track("a"), track("b")), 0, 0, false);
        // Waiting past the track's duration lets it end and the next track, b, start.
        idleFor(TRACK_DURATION + 1000);
        assertEquals("b", manager.getCurrentItem().getSong());
        assertEquals("http://files.example/b.mp3", lastPlayed());

        manager.play(app().getRadio().getStations(), 0, 0, false);
        idleFor(PREPARE_DELAY);
        // A completed stream is restarted with the same URL, so the last two plays are both
        // rr_128.
        shadowOf(mediaPlayer()).invokeCompletionListener();
        idleFor(PREPARE_DELAY);
        assertEquals(PlaybackState.PLAYING, state());
        assertEquals(Arrays.asList("http://air2.stream-host.example:9002/rr_128", "http://air2.stream-host.example:9002/rr_128"),
                played.subList(played.size() - 2, played.size()));
    }

    @Test
    public void theQualityChosenInThePlayerMenuIsSavedToldAndPlayed() throws Exception {
        NavActivity activity = launch();
        tapStation(activity, 0);
        idleFor(PREPARE_DELAY);
        activity.findViewById(R.id.player).findViewById(R.id.more).performClick();
        idle();
        clickPopupItem(R.id.quality);
        // The dialog row index passed is the BITRATE_AAC constant itself, so the rows follow the
        // constants' order.
        latestDialog().getListView().performItemClick(null, PlaylistManager.BITRATE_AAC, PlaylistManager.BITRATE_AAC);
        idleFor(PREPARE_DELAY);
        // The choice is saved, the stream switches to the AAC URL on its own port, and the mini
        // player shows the low-quality icon.
        assertEquals(PlaylistManager.BITRATE_AAC, PlaylistManager.getBitrate());
        assertEquals("http://air2.stream-host.example:9001/rr_aac_64", lastPlayed());
        ImageView bitrate = activity.findViewById(R.id.player_mini).findViewById(R.id.bitrate);
        assertEquals(R.drawable.ic_quality_low, shadowOf(bitrate.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theSleepTimerStopsPlaybackWhenItFiresAndCanBeCleared() throws Exception {
        NavActivity activity = launch();
        tapStation(activity, 0);
        idleFor(PREPARE_DELAY);
        List<Long> told = new ArrayList<>();
        // Records each timer value the manager reports; exactly one report is expected after
        // setting it.
        app().getPlaylistManager().registerTimerStateChanged(told::add);
        clickOptionsItem(activity, R.id.nav_timer);
        // Row 1 sets a 15-minute timer, so the time left read just after is a little under 15
        // minutes.
        latestDialog().getListView().performItemClick(null, 1, 1);
        idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The scheduled alarm fires the manager's stop intent.
        assertEquals(app().getPlaylistManager().getStopPendingIntent(), alarm.operation);
        long left = app().getPlaylistManager().getTimer();
        assertTrue(left > 14 * 60000 && left <= 15 * 60000);
        assertEquals(1, told.size());

        // Delivering the alarm's saved intent to the service stands in for the alarm going off.
        service().onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 0);
        idle();
        assertEquals(PlaybackState.STOPPED, state());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Stopping gives up audio focus with the same listener that requested it.
        assertEquals(shadowOf(audio).getLastAudioFocusRequest().listener, shadowOf(audio).getLastAbandonedAudioFocusListener());

        clickOptionsItem(activity, R.id.nav_timer);
        // Row 0 clears the timer and cancels the alarm.
        latestDialog().getListView().performItemClick(null, 0, 0);
        assertEquals(0, app().getPlaylistManager().getTimer());
        assertEquals(null, alarms.peekNextScheduledAlarm());
    }

    @Test
    public void headsetNetworkAndAudioFocusChangesPauseDuckAndResume() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is set first so that its loss and return can be simulated
        // later.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        NavActivity activity = launch();
        tapStation(activity, 0);
        idleFor(PREPARE_DELAY);
        // The becoming-noisy broadcast, sent when audio output changes such as unplugged
        // headphones, pauses playback.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals(PlaybackState.PAUSED, state());

        app().getPlaylistManager().invokePlay();
        idleFor(PREPARE_DELAY);
        // Losing the network sends playback back to preparing, and its return starts it again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(PlaybackState.PREPARING, state());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        idleFor(PREPARE_DELAY);
        assertEquals(PlaybackState.PLAYING, state());
        // There are three plays by now: the tap, the resume and the restart after reconnecting.
        assertEquals(3, played.size());

        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // Ducking lowers the volume to 0.1, a transient loss pauses, and a gain resumes at full
        // volume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.PAUSED, state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.PLAYING, state());
        assertEquals(1.0f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001f);
    }

    @Test
    public void theNotificationShowsThePlayingItemAndOpensTheApp() throws Exception {
        NavActivity activity = launch();
        tapStation(activity, 2);
        idleFor(PREPARE_DELAY);
        // The media service's foreground notification names the station, uses its icon, has a
        // large image and opens NavActivity.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Rock Radio", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_rock, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NavActivity.class.getName(), open.getComponent().getClassName());
    }

    /**
     * Whether the centre of the notification's large image has about this colour.
     */
    private static boolean largeImageIs(int colour) throws Exception {
        // Only the centre pixel is compared, channel by channel, each within 16. For 0x102030, a
        // centre of 0x182030 matches because 8 < 16, while 0x202030 does not because 16 is not
        // below 16.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        Bitmap image = ((BitmapDrawable) notification.getLargeIcon().loadDrawable(app())).getBitmap();
        int centre = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        return Math.abs(Color.red(centre) - Color.red(colour)) < 16 && Math.abs(Color.green(centre) - Color.green(colour)) < 16
                && Math.abs(Color.blue(centre) - Color.blue(colour)) < 16;
    }

    @Test
    public void theNotificationShowsTheCoverOrWithCoversOffTheDefaultImage() throws Exception {
        NavActivity activity = launch();
        tapStation(activity, 2);
        idleFor(PREPARE_DELAY);
        // With covers on, the large image shows the cover's colour; turning the preference off
        // switches it to the default image.
        waitFor(() -> largeImageIs(0x6D4C41));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("loading_covers", false).commit();
        waitFor(() -> largeImageIs(0xF4511E));
        // A second service is created with nothing to show, and turning covers back on must still
        // restore the cover in the notification.
        Robolectric.buildService(MediaService.class).create(); // a service with no item yet
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("loading_covers", true).commit();
        waitFor(() -> largeImageIs(0x6D4C41));
    }

    @Test
    public void theWidgetShowsTheCurrentItemAndStateAfterEachUpdate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registers a widget so its views can be read after playback updates it.
        int widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(RadioWidget.class, R.layout.widget);
        NavActivity activity = launch();
        tapStation(activity, 1);
        idleFor(PREPARE_DELAY);
        View view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget);
        assertEquals("Chill-Out", text(view, R.id.title));
        // While playing, the state button shows the pause icon.
        assertEquals(R.drawable.ic_pause, shadowOf(((ImageView) view.findViewById(R.id.state)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theSavedOrderLeadsDropsUnknownPrefixesAndAppendsNewOnes() {
        Radio radio = app().getRadio();
        // The saved order puts rock and rr first and drops the unknown prefix "gone". The
        // remaining stations, chill and deep, are then appended after them.
        radio.saveOrder(new String[]{"rock", "gone", "rr"});
        List<String> prefixes = new ArrayList<>();
        for (RadioItem station : radio.getStations()) {
            prefixes.add(station.getRadioPrefix());
        }
        assertEquals(Arrays.asList("rock", "rr", "chill", "deep"), prefixes);
    }

    @Test
    public void thePlayerLibrarySettingChoosesThePlayer() throws Exception {
        NavActivity activity = launch();
        tapStation(activity, 0);
        idleFor(PREPARE_DELAY);
        // By default the AudioApi wrapper is used, backed by EMAudioPlayer.
        assertEquals(AudioApi.class, audioPlayer().getClass());
        assertTrue(mediaPlayer() instanceof EMAudioPlayer);
        assertEquals(PlaybackState.PLAYING, state());

        // The library is changed while stopped, and the next play is expected to build the
        // MediaPlayerApi wrapper instead.
        app().getPlaylistManager().invokeStop();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("SP_MUSIC_LIBRARY", "1").commit();
        app().getPlaylistManager().invokePlay();
        idleFor(PREPARE_DELAY);
        assertEquals(MediaPlayerApi.class, audioPlayer().getClass());
        assertFalse(mediaPlayer() instanceof EMAudioPlayer);
        assertEquals(PlaybackState.PLAYING, state());
    }
}
