/*
 * Robolectric tests of the list screens: a station's history and top, podcast lists and episodes,
 * lists whose request fails, and fragments filled before they show. They also cover favorites and
 * the upgrade of an older favorites table. Each test queues mock JSON answers and opens a screen
 * from the menu or loads a fragment directly. It then checks the rows, the activity title, the
 * recorded HTTP request lines and what the playlist manager plays. STATION serves both the history
 * and the top tests, while openTile and requested keep the menu, tap and request checks short.
 */
package ru.fenledor.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import ru.fenledor.record.data.DBHelper;
import ru.fenledor.record.data.RadioItem;
import ru.fenledor.record.grid.GridFragment;
import ru.fenledor.record.grid.GridItem;
import ru.fenledor.record.tracks.TrackFragment;

public class ListsTest extends AppTest {
    /**
     * There are two history entries 3600 s apart and one top entry whose time is the bare number
     * 42. Top shows that number as given, while history formats its times as HH:mm.
     */
    private static final String STATION = "{\"result\":{"
            + "\"history\":[{\"artist\":\"Early\",\"song\":\"One\",\"time\":1700000000,\"mp3\":\"http://files.example/one.mp3\"},"
            + "{\"artist\":\"Late\",\"song\":\"Two\",\"time\":1700003600,\"mp3\":\"http://files.example/two.mp3\"}],"
            + "\"top\":[{\"artist\":\"Best\",\"song\":\"Hit\",\"time\":42,\"mp3\":\"http://files.example/hit.mp3\"}]}}";

    private static boolean requested(String path) {
        // Matches against each recorded request's full HTTP request line, so a path together with
        // its query string can be checked.
        return requests.stream().anyMatch(request -> request.getRequestLine().contains(path));
    }

    /**
     * Opens a grid screen from the menu and taps a tile, then waits for its track list.
     */
    private static void openTile(NavActivity activity, int menuItem, int tile) throws Exception {
        clickOptionsItem(activity, menuItem);
        // The grid fills asynchronously, so the test waits until the tile index exists before
        // clicking it.
        waitFor(() -> list(activity).getChildCount() > tile);
        list(activity).getChildAt(tile).performClick();
        // The tap replaces the content with a track list; the test waits for both the fragment
        // type and at least one row.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof TrackFragment
                && list(activity).getChildCount() > 0);
    }

    @Test
    public void theHistoryOfAStationListsItsTracksWithTheTimeOfDayAndPlaysThem() throws Exception {
        answer("station/", STATION);
        NavActivity activity = launch();
        clickOptionsItem(activity, R.id.nav_history);
        // The history grid has one tile per station, four here, with Chill-Out second.
        assertEquals(4, list(activity).getChildCount());
        assertEquals("Chill-Out", text(list(activity).getChildAt(1), R.id.name));
        activity = restore();
        ImageView logo = list(activity).getChildAt(0).findViewById(R.id.cover);
        // After restore() the first tile still shows the rr logo drawable.
        assertEquals(R.drawable.ic_rr, shadowOf(logo.getDrawable()).getCreatedFromResId());
        openTile(activity, R.id.nav_history, 1);
        // Tapping tile 1 requests the chill station's lists.
        assertTrue(requested("station/?os=android&prefix=chill"));
        // The title holds the screen name and the station name on two lines.
        assertEquals(activity.getString(R.string.history) + "\nChill-Out", activity.getTitle().toString());
        DateTimeFormatter clock = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());
        // Times are epoch seconds shown as hour and minute in the default zone, so the expected
        // text is computed the same way rather than written out.
        assertEquals(clock.format(Instant.ofEpochSecond(1700000000)), text(list(activity).getChildAt(0), R.id.time));
        assertEquals(clock.format(Instant.ofEpochSecond(1700003600)), text(list(activity).getChildAt(1), R.id.time));
        list(activity).getChildAt(1).performClick();
        idle();
        assertEquals("http://files.example/two.mp3", lastPlayed());
    }

    @Test
    public void theTopOfAStationListsItsTracks() throws Exception {
        answer("station/", STATION);
        NavActivity activity = launch();
        openTile(activity, R.id.nav_top, 2);
        // Tile 2 of the top grid is Rock Radio, with prefix rock.
        assertTrue(requested("station/?os=android&prefix=rock"));
        assertEquals(activity.getString(R.string.top) + "\nRock Radio", activity.getTitle().toString());
        assertEquals(1, list(activity).getChildCount());
        assertEquals("Best", text(list(activity).getChildAt(0), R.id.artist));
        // Only the single top entry is listed, and its time is shown as the raw number.
        assertEquals("42", text(list(activity).getChildAt(0), R.id.time));
    }

    @Test
    public void podcastsListTheirEpisodesWithTheCoverAndTracklist() throws Exception {
        answer("podcasts/", "{\"result\":[{\"id\":7,\"name\":\"Mix\",\"cover\":\"http://covers.example/mix.jpg\"},"
                + "{\"id\":8,\"name\":\"Talk\",\"cover\":\"http://covers.example/talk.jpg\"}]}");
        answer("podcast/?id=7", "{\"result\":{\"id\":7,\"name\":\"Mix\",\"cover\":\"http://covers.example/mix.jpg\","
                + "\"items\":[{\"artist\":\"DJ\",\"song\":\"Episode 1\",\"mp3\":\"http://files.example/e1.mp3\",\"playlist\":\"1. Intro\"}]}}");
        NavActivity activity = launch();
        openTile(activity, R.id.nav_podcasts, 0);
        // The trailing space ends the path where the request line continues with the protocol, so
        // this matches the podcast list request with no query.
        assertTrue(requested("/podcasts/ "));
        assertTrue(requested("podcast/?id=7"));
        assertEquals("Mix", activity.getTitle().toString());
        list(activity).getChildAt(0).performClick();
        idle();
        RadioItem episode = app().getPlaylistManager().getCurrentItem();
        assertEquals("http://files.example/e1.mp3", lastPlayed());
        // The episode has no cover field of its own and takes the podcast's cover.
        assertEquals("http://covers.example/mix.jpg", episode.getThumbnailUrl());
        // The episode's playlist text makes the mini player show its tracklist button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_mini).findViewById(R.id.tracklist).getVisibility());
    }

    @Test
    public void aListWithoutAnAnswerKeepsLoading() throws Exception {
        // Dropping the connection at start means no list ever arrives.
        answers.put("podcast/", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        NavActivity activity = launch();
        activity.loadFragment(GridItem.HISTORY, 0);
        // The history of station 0 is requested with prefix rr.
        waitFor(() -> requested("prefix=rr"));
        // The sleep lets the failed request come back and idle runs whatever it posted; the loader
        // must still be showing afterwards.
        Thread.sleep(200);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content).findViewById(R.id.loader).getVisibility());
        activity.loadFragment(GridItem.PODCAST, 7);
        waitFor(() -> requested("podcast/?id=7"));
        Thread.sleep(200);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content).findViewById(R.id.loader).getVisibility());
        // File events arriving while a list never loaded are expected to pass without failing.
        app().getFileManager().onFileDownloaded("http://files.example/a.mp3", true);
        app().getFileManager().onFileRemoved(track("a"));

        answers.put("podcasts/", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        clickOptionsItem(activity, R.id.nav_podcasts);
        // After restore() the podcasts screen still shows its loader.
        assertEquals(View.VISIBLE, restore().findViewById(R.id.content).findViewById(R.id.loader).getVisibility());
    }

    @Test
    public void listsGivenTheirItemsBeforeTheirViewsShowThem() {
        NavActivity activity = launch();
        TrackFragment tracks = TrackFragment.newInstance();
        // init runs before the fragment has a view; the rows appear once the fragment is attached.
        tracks.init(Arrays.asList(track("a")), "Top");
        activity.loadFragment(tracks, false);
        idle();
        assertEquals("a", text(list(activity).getChildAt(0), R.id.song));
        GridFragment grid = GridFragment.newInstance("Top");
        // The grid is fed one TOP tile per station, in the radio's station order.
        grid.init(new ArrayList<>(GridItem.fromRadioItems(app().getRadio().getStations(), GridItem.TOP)), "Top");
        activity.loadFragment(grid, false);
        idle();
        assertEquals("Chill-Out", text(list(activity).getChildAt(1), R.id.name));
    }

    @Test
    public void favoritesAreAddedFromATrackMenuListedNewestFirstAndRemoved() throws Exception {
        NavActivity activity = launch();
        activity.loadFragment(TrackFragment.newInstance(Arrays.asList(track("a"), track("b")), "Top"), false);
        idle();
        for (int i = 0; i < 2; i++) {
            Menu menu = contextMenu(list(activity).getChildAt(i));
            // Action 408 starts unchecked for both rows, and invoking it marks each one as a
            // favorite.
            assertFalse(menu.findItem(408).isChecked());
            menu.performIdentifierAction(408, 0);
        }
        // The first row's menu now shows the item as checked.
        assertTrue(contextMenu(list(activity).getChildAt(0)).findItem(408).isChecked());

        clickOptionsItem(activity, R.id.nav_favorites);
        // Favorites are listed newest first, and b was added after a.
        assertEquals("b", text(list(activity).getChildAt(0), R.id.song));
        assertEquals("a", text(list(activity).getChildAt(1), R.id.song));
        list(activity).getChildAt(1).performClick();
        idle();
        assertEquals("http://files.example/a.mp3", lastPlayed());
        // After restore() the first row, b, still plays.
        list(restore()).getChildAt(0).performClick();
        idle();
        assertEquals("http://files.example/b.mp3", lastPlayed());

        // Action 408 on the checked b removes it, leaving only a.
        contextMenu(list(activity).getChildAt(0)).performIdentifierAction(408, 0);
        List<RadioItem> favorites = App.getDbHelper().getFavorites(null);
        assertEquals(1, favorites.size());
        assertEquals("a", favorites.get(0).getSong());
        // A bare item with only "Top" and "Artist" set is not a favorite.
        assertFalse(App.getDbHelper().isFavorites(new RadioItem(null, null, null, "Top", null, "Artist")));
    }

    @Test
    public void aVersion4DatabaseKeepsItsFavorites() {
        // Builds the older database by hand: a favorites table with title, url, cover_url and
        // description columns.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("RadioRecord"), null);
        old.execSQL("CREATE TABLE favorites(id integer primary key autoincrement, title text, artist text, url text,"
                + " cover_url text, entity text, description text)");
        old.execSQL("INSERT INTO favorites (title, artist, url, cover_url, entity, description)"
                + " VALUES ('Song', 'Singer', 'http://files.example/s.mp3', 'http://covers.example/s.jpg', 'track', '1. Intro')");
        // Version 4 is stored in the file, so opening it through DBHelper has to carry the row
        // over from the older layout.
        old.setVersion(4);
        old.close();

        List<RadioItem> favorites = new DBHelper(app()).getFavorites(null);
        assertEquals(1, favorites.size());
        RadioItem favorite = favorites.get(0);
        // The upgrade maps title to song, url to the media URL, cover_url to the artwork and
        // description to the tracklist.
        assertEquals("Song", favorite.getSong());
        assertEquals("Singer", favorite.getArtist());
        assertEquals("http://files.example/s.mp3", favorite.getMediaUrl());
        assertEquals("http://covers.example/s.jpg", favorite.getArtworkUrl());
        assertEquals("1. Intro", favorite.getTracklist());
    }
}
