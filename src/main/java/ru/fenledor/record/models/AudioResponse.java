package ru.fenledor.record.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a single track entry; the same class is used for history, top and podcast items.
 */
public class AudioResponse {

  @SerializedName("mp3")
  @Expose
  private String mp3;
  @SerializedName("title")
  @Expose
  private String title;
  @SerializedName("song")
  @Expose
  private String song;
  @SerializedName("image100")
  @Expose
  private String image100;
  @SerializedName("image600")
  @Expose
  private String image600;
  @SerializedName("link")
  @Expose
  private String link;
  @SerializedName("listenURL")
  @Expose
  private String listenURL;
  @SerializedName("artist")
  @Expose
  private String artist;
  /**
   * A primitive int, so a missing time is read as 0, which fromData treats as unset.
   */
  @SerializedName("time")
  @Expose
  private int time;
  @SerializedName("prefix")
  @Expose
  private String prefix;
  @SerializedName("playlist")
  @Expose
  private String playlist;

  /**
   * @return The time
   */
  public int getTime() {
    return time;
  }

  /**
   * @param time The time
   */
  public void setTime(Integer time) {
    this.time = time;
  }

  /**
   * @return The mp3
   */
  public String getMp3() {
    // Falls back from mp3 to listenURL to link, so one getter covers track, stream and link
    // entries. It is null only when all three are missing.
    if (mp3 != null)
      return mp3;
    else if (listenURL != null)
      return listenURL;
    else
      return link;
  }

  /**
   * @param mp3 The mp3
   */
  public void setMp3(String mp3) {
    this.mp3 = mp3;
  }

  /**
   * @return The title
   */
  public String getTitle() {
    return title;
  }

  /**
   * @param title The title
   */
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * @return The song
   */
  public String getSong() {
    return song;
  }

  /**
   * @param song The song
   */
  public void setSong(String song) {
    this.song = song;
  }

  /**
   * @return The image100
   */
  public String getImage100() {
    return image100;
  }

  /**
   * @param image100 The image100
   */
  public void setImage100(String image100) {
    this.image100 = image100;
  }

  /**
   * @return The image600
   */
  public String getImage600() {
    return image600;
  }

  /**
   * @param image600 The image600
   */
  public void setImage600(String image600) {
    this.image600 = image600;
  }

  public String getListenURL() {
    return listenURL;
  }

  public void setListenURL(String listenURL) {
    this.listenURL = listenURL;
  }

  /**
   * @return The artist
   */
  public String getArtist() {
    // Falls back to the title when no artist is given, so Audio's id hash uses the title text
    // instead.
    return (artist != null) ? artist : title;
  }

  /**
   * @param artist The artist
   */
  public void setArtist(String artist) {
    this.artist = artist;
  }

  /**
   * @return The prefix
   */
  public String getPrefix() {
    return prefix;
  }

  /**
   * @param prefix The prefix
   */
  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }
  public String getPlaylist() {
    return playlist;
  }

  /**
   * @param playlist The playlist
   */
  public void setPlaylist(String playlist) {
    this.playlist = playlist;
  }


}
