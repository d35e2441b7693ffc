package ru.fenledor.record;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.devbrackets.android.playlistcore.api.AudioPlayerApi;

import com.devbrackets.android.playlistcore.manager.ListPlaylistManager;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore.PlaybackState;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import ru.fenledor.record.data.Radio;
import ru.fenledor.record.data.RadioItem;
import ru.fenledor.record.data.Track;
import ru.fenledor.record.helper.MediaPlayerApi;
import ru.fenledor.record.manager.MetaManager;
import ru.fenledor.record.service.MediaService;

/**
 * The host's part for the tests: the radio's hosts are answered on loopback through the JVM's
 * HTTP proxy (set before any App starts), MediaPlayer gets media info (streams prepare in
 * PREPARE_DELAY and last an hour, files TRACK_DURATION), started services get their intents,
 * each test starts a new process (the app's singletons are dropped after it), and images are
 * decoded for real (native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    static final int TRACK_DURATION = 5000;
    static final int STREAM_DURATION = 3600000;
    static final int PREPARE_DELAY = 100;
    static final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    static final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    static final List<String> played = new CopyOnWriteArrayList<>();
    private static MockWebServer server;
    private static ActivityController<NavActivity> launched;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                for (Map.Entry<String, MockResponse> answer : answers.entrySet()) {
                    if (request.getRequestLine().contains(answer.getKey())) {
                        return answer.getValue();
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @AfterClass
    public static void stopServer() throws IOException {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    @Before
    public void setUpMediaPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                Field uri = DataSource.class.getDeclaredField("dataSource");
                uri.setAccessible(true);
                played.add((String) uri.get(source));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            boolean stream = lastPlayed().contains("stream-host");
            return new ShadowMediaPlayer.MediaInfo(stream ? STREAM_DURATION : TRACK_DURATION, stream ? PREPARE_DELAY : 0);
        });
    }

    @After
    public void endProcess() throws Exception {
        answers.clear();
        requests.clear();
        played.clear();
        MetaManager.getInstance().stopLoad();
        for (Class<?> singleton : new Class<?>[]{Radio.class, Track.class, MetaManager.class}) {
            Field instance = singleton.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    static void answer(String path, String json) {
        answers.put(path, new MockResponse().setBody(json));
    }

    static NavActivity launch() {
        launched = Robolectric.buildActivity(NavActivity.class).setup();
        idle();
        return launched.get();
    }

    /**
     * The launched activity as the system brings it back after ending the process: its saved state
     * goes through a Parcel into a new activity.
     */
    static NavActivity restore() {
        Bundle saved = new Bundle();
        launched.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        NavActivity activity = Robolectric.buildActivity(NavActivity.class).setup(Bundle.CREATOR.createFromParcel(parcel)).get();
        idle();
        return activity;
    }

    static App app() {
        return App.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Lets the main looper run until the condition holds, for answers that come on other threads.
     */
    static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.holds());
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static Object field(Class<?> owner, String name, Object target) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * The MediaService that the playlist manager has bound.
     */
    static MediaService service() throws ReflectiveOperationException {
        return (MediaService) field(ListPlaylistManager.class, "service", app().getPlaylistManager());
    }

    static AudioPlayerApi audioPlayer() throws ReflectiveOperationException {
        return (AudioPlayerApi) field(PlaylistServiceCore.class, "audioPlayer", service());
    }

    static MediaPlayer mediaPlayer() throws ReflectiveOperationException {
        return (MediaPlayer) field(MediaPlayerApi.class, "mMediaPlayer", audioPlayer());
    }

    static PlaybackState state() {
        return app().getPlaylistManager().getCurrentPlaybackState();
    }

    static String lastPlayed() {
        return played.get(played.size() - 1);
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the item with this id in the popup menu that is showing.
     */
    static void clickPopupItem(int id) {
        ListView list = popupList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no such item showing");
    }

    static ListView popupList() {
        return findListView(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
    }

    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findListView(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * Selects an item of the activity's options menu, as a tap on it does.
     */
    static void clickOptionsItem(NavActivity activity, int id) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        idle();
    }

    /**
     * The context menu that a long press on the view opens.
     */
    static Menu contextMenu(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        return menu;
    }

    static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static RadioItem track(String song) {
        return new RadioItem("http://files.example/" + song + ".mp3", null, null, "Top", song, "Artist");
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static RecyclerView list(NavActivity activity) {
        return activity.findViewById(R.id.content).findViewById(R.id.list);
    }

    /**
     * Taps a station row and lets its delayed play start.
     */
    static void tapStation(NavActivity activity, int position) {
        list(activity).getChildAt(position).performClick();
        idleFor(500);
    }

    /**
     * Delivers the intents that the app started MediaService with, as Android would.
     */
    static void deliverStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (new ComponentName(app(), MediaService.class).equals(intent.getComponent())) {
                service().onStartCommand(intent, 0, 0);
            }
        }
        idle();
    }
}
