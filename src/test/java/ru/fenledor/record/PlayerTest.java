/*
 * Drives the player screens of NavActivity through the shared AppTest host. Each test launches the
 * activity and starts a station or a track list on the app's PlaylistManager. It lets the looper
 * and any delays run, then checks views, the last played URL, playback state, menus, dialogs,
 * started intents and recorded requests. The three helpers build a track, find the open player
 * view and read the ids in the player's "more" popup. Since moreMenu clicks the more button
 * itself, it must be called again before each clickPopupItem.
 */
package ru.fenledor.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.devbrackets.android.playlistcore.service.PlaylistServiceCore.PlaybackState;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;
import ru.fenledor.record.data.RadioItem;
import ru.fenledor.record.manager.PlaylistManager;
import ru.fenledor.record.station.StationDetailFragment;
import ru.fenledor.record.tracks.TrackFragment;

public class PlayerTest extends AppTest {

    /**
     * Builds a podcast whose media URL ends in the given name plus .mp3, with artist "Artist". Its
     * copied text is "Artist - a" for the name "a", as the row menu test expects. A null tracklist
     * means the item has no tracklist to show.
     */
    private static RadioItem track(String name, String tracklist) {
        RadioItem item = new RadioItem("http://files.example/" + name + ".mp3", null, null, "Podcast", name, "Artist");
        item.setTracklist(tracklist);
        return item;
    }

    /**
     * The player view is looked up again on each call, because the player fragment is closed and
     * reopened during some tests.
     */
    private static View player(NavActivity activity) {
        return activity.findViewById(R.id.player);
    }

    /**
     * The ids of the "more" menu items that show.
     */
    private static List<Integer> moreMenu(NavActivity activity) {
        // Clicking more opens the popup, and idle lets it appear before popupList reads its list.
        // The popup is left open for a following clickPopupItem.
        player(activity).findViewById(R.id.more).performClick();
        idle();
        ListView list = popupList();
        List<Integer> ids = new ArrayList<>();
        // Each adapter entry is a MenuItem, so the result holds only the items on show, in display
        // order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((MenuItem) list.getAdapter().getItem(i)).getItemId());
        }
        return ids;
    }

    /**
     * Station 0 is Radio Record and the pager holds four stations. The left arrow on the first
     * station wraps to the last (index 3, Deep), and the right arrow on the last wraps back to
     * index 0.
     */
    @Test
    public void theFullPlayerShowsTheItemSwitchesAfterADelayWrapsAndCloses() throws Exception {
        // The now-playing reply carries one entry for prefix rr, which is why the first station
        // shows Artist 1 and Song 1.
        answer("stations/now/", "{\"result\":[{\"prefix\":\"rr\",\"artist\":\"Artist 1\",\"song\":\"Song 1\"}]}");
        NavActivity activity = launch();
        // Metadata arrives after start-up, so the test idles and then waits for MetaManager to
        // hold current tracks before it opens a station.
        idleFor(15000);
        waitFor(() -> !ru.fenledor.record.manager.MetaManager.getInstance().getCurrentTracks().isEmpty());
        tapStation(activity, 0);
        idleFor(PREPARE_DELAY);
        View player = player(activity);
        assertEquals("Radio Record", text(player, R.id.title));
        assertEquals("Artist 1", text(player, R.id.artist));
        assertEquals("Song 1", text(player, R.id.song));
        ViewPager pager = player.findViewById(R.id.radioPager);
        assertEquals(4, pager.getAdapter().getCount());

        player.findViewById(R.id.left_nav).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Deep", text(player, R.id.title));
        // The new station is only checked after idling 500 ms and then the prepare delay.
        idleFor(500);
        idleFor(PREPARE_DELAY);
        assertEquals("http://air2.stream-host.example:9002/deep_128", lastPlayed());
        assertEquals(PlaybackState.PLAYING, state());

        // With playback paused before the switch, the new stream is loaded but the state stays
        // PAUSED.
        app().getPlaylistManager().invokePause();
        player.findViewById(R.id.right_nav).performClick();
        assertEquals(0, pager.getCurrentItem());
        idleFor(500);
        idleFor(PREPARE_DELAY);
        assertEquals("http://air2.stream-host.example:9002/rr_128", lastPlayed());
        assertEquals(PlaybackState.PAUSED, state());

        // The song's context menu action with id 1 must put the current item's text on the
        // clipboard.
        contextMenu(player.findViewById(R.id.song)).performIdentifierAction(1, 0);
        assertEquals(app().getPlaylistManager().getCurrentItem().toString(), clipboard());

        // Collapsing removes the player fragment. Reopening it with OPEN_PLAYER and then pressing
        // back removes it again.
        player.findViewById(R.id.collapse).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.player));
        activity.onUIAction(NavActivity.UI_COMMANDS.OPEN_PLAYER);
        idle();
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.player));
    }

    /**
     * A live stream hides the seek bar. A track gets a visible bar whose maximum is
     * TRACK_DURATION.
     */
    @Test
    public void theSeekBarSeeksATrackAndHidesForAStream() throws Exception {
        NavActivity activity = launch();
        tapStation(activity, 0);
        idleFor(PREPARE_DELAY + 1000);
        assertEquals(View.GONE, player(activity).findViewById(R.id.seekbar).getVisibility());

        app().getPlaylistManager().play(Arrays.asList(track("a", null)), 0, 0, false);
        idleFor(1000);
        SeekBar seekBar = player(activity).findViewById(R.id.seekbar);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        assertEquals(TRACK_DURATION, seekBar.getMax());
        // The listener comes from the Robolectric shadow and is called by hand around setProgress,
        // as a drag would: start tracking, move to 3000 ms, stop tracking.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(3000);
        listener.onStopTrackingTouch(seekBar);
        idle();
        // The position must be within 100 ms of 3000, and playback stays PLAYING after the seek.
        assertEquals(3000, mediaPlayer().getCurrentPosition(), 100);
        assertEquals(PlaybackState.PLAYING, state());
    }

    /**
     * Station 1 is Chill-Out. Back closes the full player, so the mini player is checked next: it
     * shows pause while playing and has no tracklist button for a stream.
     */
    @Test
    public void theMiniPlayerFollowsTheItemCyclesTheBitrateAndOpensThePlayer() throws Exception {
        NavActivity activity = launch();
        View mini = activity.findViewById(R.id.player_mini);
        tapStation(activity, 1);
        idleFor(PREPARE_DELAY);
        activity.onBackPressed();
        idle();
        assertEquals("Chill-Out", text(mini, R.id.title));
        assertEquals(R.drawable.ic_pause, shadowOf(((ImageView) mini.findViewById(R.id.play_pause)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, mini.findViewById(R.id.tracklist).getVisibility());

        // Each bitrate click moves to the next quality and replays the current stream at once:
        // first the 320 stream, then the xAAC one.
        mini.findViewById(R.id.bitrate).performClick();
        assertEquals(PlaylistManager.BITRATE_320, PlaylistManager.getBitrate());
        assertEquals("http://air2.stream-host.example:9003/chill_320", lastPlayed());
        mini.findViewById(R.id.bitrate).performClick();
        assertEquals(PlaylistManager.BITRATE_XAAC, PlaylistManager.getBitrate());
        assertEquals("http://air2.stream-host.example:9001/chill_aac", lastPlayed());

        // Playing a track with a tracklist hides the bitrate button. The tracklist dialog shows
        // the text exactly as given.
        app().getPlaylistManager().play(Arrays.asList(track("a", "1. Intro\n2. Outro")), 0, 0, false);
        idle();
        assertEquals(View.GONE, mini.findViewById(R.id.bitrate).getVisibility());
        mini.findViewById(R.id.tracklist).performClick();
        assertEquals("1. Intro\n2. Outro", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());

        // aboutTrack puts a StationDetailFragment into the player container.
        mini.findViewById(R.id.aboutTrack).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.player) instanceof StationDetailFragment);
    }

    /**
     * With Chill-Out current the menu has no send_message, but with the first station current it
     * does. A track's menu lacks playlist and quality.
     */
    @Test
    public void theMoreMenuFitsTheItemAndLeadsToTopHistoryFavoriteAndShare() throws Exception {
        NavActivity activity = launch();
        tapStation(activity, 1);
        assertFalse(moreMenu(activity).contains(R.id.send_message));
        clickPopupItem(R.id.top);
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.player));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof TrackFragment);
        // Top closes the player and shows a TrackFragment. The test then waits for a request for
        // the chill prefix.
        waitFor(() -> !requests.isEmpty() && requests.get(requests.size() - 1).getRequestLine().contains("station/?os=android&prefix=chill"));

        activity.onUIAction(NavActivity.UI_COMMANDS.OPEN_PLAYER);
        idle();
        moreMenu(activity);
        clickPopupItem(R.id.history);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.player));

        // Playing the station list from index 0 makes the first station current, so its menu
        // includes send_message.
        app().getPlaylistManager().play(app().getRadio().getStations(), 0, 0, false);
        activity.onUIAction(NavActivity.UI_COMMANDS.OPEN_PLAYER);
        idle();
        assertTrue(moreMenu(activity).contains(R.id.send_message));
        clickPopupItem(R.id.share);
        Intent share = nextStartedActivity();
        // Earlier activity starts may be queued, so intents are skipped until the ACTION_SEND one.
        while (!Intent.ACTION_SEND.equals(share.getAction())) {
            share = nextStartedActivity();
        }
        assertEquals(app().getPlaylistManager().getCurrentItem().toString(), share.getStringExtra(Intent.EXTRA_TEXT));

        app().getPlaylistManager().play(Arrays.asList(track("a", null)), 0, 0, false);
        idle();
        List<Integer> items = moreMenu(activity);
        assertFalse(items.contains(R.id.playlist));
        assertFalse(items.contains(R.id.quality));
        // Favorite toggles: the first click stores the current item and the second removes it. The
        // popup is opened again between the two clicks.
        clickPopupItem(R.id.favorite);
        assertTrue(App.getDbHelper().isFavorites(app().getPlaylistManager().getCurrentItem()));
        moreMenu(activity);
        clickPopupItem(R.id.favorite);
        assertFalse(App.getDbHelper().isFavorites(app().getPlaylistManager().getCurrentItem()));
    }

    @Test
    public void aMessageToTheStationIsPostedAsAForm() throws Exception {
        // The body must be form-encoded with %20 for spaces and %2B for plus. It carries the
        // current station's prefix rr before the message and phone.
        answer("feedback/", "{\"result\":{}}");
        NavActivity activity = launch();
        tapStation(activity, 0);
        moreMenu(activity);
        clickPopupItem(R.id.send_message);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.message)).setText("Hello there");
        ((EditText) dialog.findViewById(R.id.phone)).setText("+7 900");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The post finishes later, so the test waits for a toast before reading the last recorded
        // request.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        RecordedRequest request = requests.get(requests.size() - 1);
        assertTrue(request.getRequestLine().startsWith("POST ") && request.getRequestLine().contains("feedback/"));
        assertEquals("prefix=rr&message=Hello%20there&phone=%2B7%20900", request.getBody().readUtf8());
        assertEquals(activity.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Row 2 is Rock Radio. A station's text is "Rock Radio - null", and both copy and share use
     * it.
     */
    @Test
    public void rowContextMenusCopyShareAndOpenTheStreamElsewhere() throws Exception {
        NavActivity activity = launch();
        Menu menu = contextMenu(list(activity).getChildAt(2));
        // Three row actions are run by their menu ids and checked in turn: copy, share and open
        // elsewhere.
        menu.performIdentifierAction(674, 0);
        assertEquals("Rock Radio - null", clipboard());
        menu.performIdentifierAction(368, 0);
        Intent share = nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Rock Radio - null", share.getStringExtra(Intent.EXTRA_TEXT));
        menu.performIdentifierAction(408, 0);
        Intent view = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://air2.stream-host.example:9002/rock_128", view.getDataString());
        assertEquals("audio/*", view.getType());
        // With checkActivities on, Robolectric throws when no activity resolves an intent. The
        // second open must still not fail the test.
        shadowOf(app()).checkActivities(true);
        menu.performIdentifierAction(408, 0);

        // After a track list replaces the content, its first row copies as "Artist - a".
        activity.loadFragment(TrackFragment.newInstance(Arrays.asList(track("a", null)), "Tracks"), false);
        idle();
        contextMenu(list(activity).getChildAt(0)).performIdentifierAction(674, 0);
        assertEquals("Artist - a", clipboard());
    }

    /**
     * showPlaylist puts the tracklist into a dialog's message, and showSnackbar must show or queue
     * the snackbar it is given.
     */
    @Test
    public void tracklistsShowInADialogAndSnackbarsShow() {
        NavActivity activity = launch();
        activity.showPlaylist("Artist - a", "1. Intro");
        assertEquals("1. Intro", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(latestDialog().isShowing());
        Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.content), "Saved", Snackbar.LENGTH_SHORT);
        activity.showSnackbar(snackbar);
        assertTrue(snackbar.isShownOrQueued());
    }
}
