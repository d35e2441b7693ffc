/*
 * Playlist item built from a parsed audio response, reporting itself as a track. Its id, unless
 * set, is hashed from the "artist - song" text on first request and then cached. Start and end
 * times are stored as given and scaled by 1000 when read.
 */
package ru.fenledor.record.models;

import android.support.annotation.Nullable;

import com.devbrackets.android.playlistcore.manager.IPlaylistItem;

import ru.fenledor.record.manager.PlaylistManager;

public class Audio implements IPlaylistItem {

  /**
   * Sentinel values; an id equal to INVALID_ID makes getId generate one.
   */
  public static final int INVALID_ID = -1;
  public static final int INVALID_PLAYLIST_ID = -1;
  public static final int INVALID_START = 0;

  protected static final String LOG_TAG = "AUDIO ITEM";

  ////////////////////////////////////////////
  // JSON ITEM
  ////////////////////////////////////////////
  protected String artist;
  protected String song;
  protected String artworkUrl;
  protected String thumbnailUrl;
  protected String title;
  protected String mediaUrl;
  protected long duration;
  protected long startTime;
  protected long endTime;

  protected long id = INVALID_ID;
  protected long playlistId = INVALID_PLAYLIST_ID;

  public Audio() {
  }

  /**
   * Unlike fromData, this also copies the title and takes the time even when it is zero or
   * negative.
   */
  protected Audio(AudioResponse audio) {
    this.artist = audio.getArtist();
    this.song = audio.getSong();
    this.artworkUrl = audio.getImage600();
    this.thumbnailUrl = audio.getImage100();
    this.title = audio.getTitle();
    this.mediaUrl = audio.getMp3();
    this.startTime = audio.getTime();
  }

  /**
   * Leaves the title unset, and the start time stays 0 unless the response time is positive.
   */
  public static Audio fromData(AudioResponse currentTrack) {
    Audio audio = new Audio();
    audio.artist = currentTrack.getArtist();
    audio.song = currentTrack.getSong();
    audio.thumbnailUrl = currentTrack.getImage100();
    audio.artworkUrl = currentTrack.getImage600();
    audio.mediaUrl = currentTrack.getMp3();
    if (currentTrack.getTime() > 0)
      audio.startTime = currentTrack.getTime();

    return audio;
  }

  /**
   * Generated once and cached, so later changes to artist or song do not change the id;
   * setId(INVALID_ID) makes the next call generate it again.
   */
  @Override
  public long getId() {
    if (id == INVALID_ID) {
      id = generateId();
    }

    return id;
  }

  @Override
  public long getPlaylistId() {
    return playlistId;
  }

  public void setPlaylistId(long id) {
    playlistId = id;
  }

  @Override
  public int getMediaType() {
    return 1;
  }

  public int getAudioType() {
    return PlaylistManager.TYPE_TRACK;
  }

  @Nullable
  @Override
  public String getMediaUrl() {
    return mediaUrl;
  }

  @Nullable
  @Override
  public String getDownloadedMediaUri() {
    return null;
  }

  @Nullable
  @Override
  public String getThumbnailUrl() {
    return thumbnailUrl;
  }

  @Nullable
  @Override
  public String getArtworkUrl() {
    return artworkUrl;
  }

  @Nullable
  @Override
  public String getTitle() {
    return title;
  }

  @Nullable
  @Override
  public String getAlbum() {
    return song;
  }

  @Nullable
  @Override
  public String getArtist() {
    return artist;
  }

  public String getSong() {
    return song;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setArtist(String artist) {
    this.artist = artist;
  }

  public void setSong(String song) {
    this.song = song;
  }

  public void setArtworkUrl(String artworkUrl) {
    this.artworkUrl = artworkUrl;
  }

  public void setThumbnailUrl(String thumbnailUrl) {
    this.thumbnailUrl = thumbnailUrl;
  }

  public void setMediaUrl(String mediaUrl) {
    this.mediaUrl = mediaUrl;
  }

  private void setDuration(long duration) {
    this.duration = duration;
  }

  private long getDuration() {
    return duration;
  }


  /**
   * The stored value is multiplied by 1000 on every read: 90 stored gives 90000.
   */
  public long getStartTime() {
    return startTime * 1000;
  }

  public long getEndTime() {
    return endTime * 1000;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  /**
   * Folds each character of toString into h as h = 31 * h + c, letting the long overflow and wrap,
   * so equal text always gives the same id.
   */
  private long generateId() {
    long h = 98764321261L;
    String l = toString();
    int len = l.length();
    char val[] = l.toCharArray();

    for (int i = 0; i < len; i++) {
      h = 31 * h + val[i];
    }
    return h;
  }

  /**
   * Drops every '#' and any trailing dots: artist "A#B" and song "Hits..." give "AB - Hits". A
   * null field is printed as "null".
   */
  @Override
  public String toString() {
    return (artist + " - " + song).replace("#", "").replaceAll("\\.+$", "");
  }

  /**
   * True when either part of the "artist - song" text is missing.
   */
  public boolean isNull() {
    return artist == null || song == null;
  }
}
