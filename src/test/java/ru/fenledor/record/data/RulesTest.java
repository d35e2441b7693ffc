/*
 * Checks plain-Java rules that need no Android: AudioResponse fields parsed by Gson, stream choice
 * by bitrate in RadioItem.Stream, ids and hashes, and readable sizes and durations from Track.
 */
package ru.fenledor.record.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import org.junit.Test;

import ru.fenledor.record.models.Audio;
import ru.fenledor.record.models.AudioResponse;

/**
 * Rules that need no Android host.
 */
public class RulesTest {

    private static AudioResponse parse(String json) {
        return new Gson().fromJson(json, AudioResponse.class);
    }

    @Test
    public void theMediaUrlFallsBackToListenUrlThenLinkAndTheArtistToTheTitle() {
        // getMp3 tries mp3, then listenURL, then link, and is null when all three are missing.
        // getArtist falls back to title.
        assertEquals("m", parse("{\"mp3\":\"m\",\"listenURL\":\"l\",\"link\":\"k\"}").getMp3());
        assertEquals("l", parse("{\"listenURL\":\"l\",\"link\":\"k\"}").getMp3());
        assertEquals("k", parse("{\"link\":\"k\"}").getMp3());
        assertNull(parse("{}").getMp3());
        assertEquals("a", parse("{\"artist\":\"a\",\"title\":\"t\"}").getArtist());
        assertEquals("t", parse("{\"title\":\"t\"}").getArtist());
    }

    @Test
    public void aMissingStreamFallsBackToTheNextHigherOne() {
        // With 128 and 320 set, 0 and 1 give 128 and 3 gives 320. After clearing 128, 1 moves up
        // to 320, and a stream with nothing set gives null.
        RadioItem.Stream stream = new RadioItem.Stream();
        stream.stream_128 = "128";
        stream.stream_320 = "320";
        assertEquals("128", stream.getStream(0));
        assertEquals("128", stream.getStream(1));
        assertEquals("320", stream.getStream(3));
        stream.stream_128 = null;
        assertEquals("320", stream.getStream(1));
        assertNull(new RadioItem.Stream().getStream(3));
    }

    @Test
    public void idsIgnoreHashesAndTrailingDotsAndHashesAreStable() {
        Audio plain = new Audio();
        plain.setArtist("Artist");
        plain.setSong("Song");
        Audio marked = new Audio();
        marked.setArtist("#Artist");
        marked.setSong("Song...");
        // A leading # on the artist and trailing dots on the song are dropped, so both ids equal
        // the hash of "Artist - Song".
        assertEquals(plain.getId(), marked.getId());
        assertEquals(Track.longHash("Artist - Song"), plain.getId());
        // The hash of a fixed string is pinned, so any change to longHash fails here.
        assertEquals(-7449122146706124972L, Track.longHash("Artist - Song"));
    }

    @Test
    public void sizesAndDurationsReadAsText() {
        // Zero reads "0" and 512 stays in bytes. 1536 is 1.5 kB on base 1024, and 3·1024·1024 is 3
        // MB. Durations are minutes and seconds with no hour part, so 3725000 ms is 62:05.
        assertEquals("0", Track.readableFileSize(0));
        assertEquals("512 B", Track.readableFileSize(512));
        assertEquals("1.5 kB", Track.readableFileSize(1536));
        assertEquals("3 MB", Track.readableFileSize(3 * 1024 * 1024));
        assertEquals("02:05", Track.readableDuration(125000));
        assertEquals("62:05", Track.readableDuration(3725000));
    }
}
