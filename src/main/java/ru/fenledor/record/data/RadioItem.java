/*
 * Represents either a live station or a single track as one parcelable Audio item. A station has a
 * radio prefix and a Stream of four bitrate URLs, and getMediaUrl picks one by the player's
 * bitrate setting; a track has no prefix and uses the inherited media URL. The prefix alone
 * decides getAudioType, which in turn decides whether getPreviewMediaUrl returns the now-playing
 * preview link copied in by setData or the media URL. Artwork falls back to a default asset URI,
 * and playback and record states are carried for list display.
 */
package ru.fenledor.record.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.devbrackets.android.playlistcore.service.PlaylistServiceCore;

import ru.fenledor.record.R;
import ru.fenledor.record.manager.PlaylistManager;
import ru.fenledor.record.models.Audio;
import ru.fenledor.record.models.AudioResponse;

public class RadioItem extends Audio implements Parcelable {
    /**
     * These icon and artwork defaults stay in place for items built from a URL or from a response.
     */
    private int radioLogo = R.drawable.ic_radio;
    private String defaultArtworkUri = "file:///android_asset/rr_600.jpg";
    private String radioPrefix;
    private String tracklist;
    private String counter;
    private String downloadedMediaUri;
    private String previewMediaUrl;
    private PlaylistServiceCore.PlaybackState playbackState = PlaylistServiceCore.PlaybackState.STOPPED;
    private boolean isRecording = false;
    private int backgroundResource;
    private Stream stream;

    /**
     * Holds one URL per bitrate level 0 to 3, in the order stream_32, stream_64, stream_128,
     * stream_320; any of them may be null.
     */
    static class Stream implements Parcelable {
        String stream_32 = null;
        String stream_64 = null;
        String stream_128 = null;
        String stream_320 = null;

        Stream() {

        }

        /**
         * Reads the four URLs in the same order writeToParcel writes them.
         */
        Stream(Parcel in) {
            stream_32 = in.readString();
            stream_64 = in.readString();
            stream_128 = in.readString();
            stream_320 = in.readString();
        }

        // Falls back to the next higher bitrate when the requested stream is missing
        String getStream(@IntRange(from = 0, to = 3) int bitrate) {
            // Starting at stream_128 means a bitrate outside 0..3 matches no case and returns it.
            // Example: bitrate 1 with stream_64 null and stream_128 set returns stream_128.
            // Bitrate 3 has no fallback and may return null.
            String ret = stream_128;
            switch (bitrate) {
                case 0:
                    ret = stream_32;
                    if (ret == null) {
                        ret = stream_64;
                        if (ret == null) {
                            ret = stream_128;
                            if (ret == null) {
                                ret = stream_320;
                            }
                        }
                    }
                    break;
                case 1:
                    ret = stream_64;
                    if (ret == null) {
                        ret = stream_128;
                        if (ret == null) {
                            ret = stream_320;
                        }
                    }
                    break;
                case 2:
                    ret = stream_128;
                    if (ret == null) {
                        ret = stream_320;
                    }
                    break;
                case 3:
                    ret = stream_320;
                    break;
            }

            return ret;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(stream_32);
            parcel.writeString(stream_64);
            parcel.writeString(stream_128);
            parcel.writeString(stream_320);
        }

        public static final Creator<Stream> CREATOR = new Creator<Stream>() {
            @Override
            public Stream createFromParcel(Parcel in) {
                return new Stream(in);
            }

            @Override
            public Stream[] newArray(int size) {
                return new Stream[size];
            }
        };
    }

    /**
     * Restores fields in writeToParcel's order. Stream, playback state, record flag and background
     * are not in the parcel, so a restored item has no Stream and its getMediaUrl returns the
     * plain mediaUrl field.
     */
    protected RadioItem(Parcel in) {
        radioLogo = in.readInt();
        radioPrefix = in.readString();
        defaultArtworkUri = in.readString();
        downloadedMediaUri = in.readString();
        previewMediaUrl = in.readString();
        counter = in.readString();
        tracklist = in.readString();
        artworkUrl = in.readString();
        thumbnailUrl = in.readString();
        title = in.readString();
        artist = in.readString();
        song = in.readString();
        id = in.readLong();
        playlistId = in.readLong();
        mediaUrl = in.readString();
    }

    public static final Creator<RadioItem> CREATOR = new Creator<RadioItem>() {
        @Override
        public RadioItem createFromParcel(Parcel in) {
            return new RadioItem(in);
        }

        @Override
        public RadioItem[] newArray(int size) {
            return new RadioItem[size];
        }
    };

    /**
     * Track form: with no radio prefix the item reports TYPE_TRACK, and getMediaUrl returns the
     * given URL.
     */
    public RadioItem(String mediaUrl, String artworkUrl, String thumbnailUrl, String playlistTitle, String song, String artist) {
        this.mediaUrl = mediaUrl;
        this.artworkUrl = artworkUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.title = playlistTitle;
        this.song = song;
        this.artist = artist;
    }

    /**
     * Station form: the name fills both title and artist until now-playing data replaces the
     * artist. mediaUrl stays unset because the Stream supplies the URL.
     */
    public RadioItem(Stream stream, String defaultArtworkUri, String radioTitle, String prefix, int logo, int background) {
        this.stream = stream;
        this.defaultArtworkUri = defaultArtworkUri;
        this.radioPrefix = prefix;
        this.radioLogo = logo;
        this.title = radioTitle;
        this.artist= radioTitle;
        this.backgroundResource = background;
    }

    public RadioItem(AudioResponse audioResponse) {
        super(audioResponse);
    }

    public void setDownloadedMediaUri(String downloadedMediaUri) {
        this.downloadedMediaUri = downloadedMediaUri;
    }

    public void setTracklist(String tracklist) {
        this.tracklist = tracklist;
    }

    public String getTracklist() {
        return tracklist;
    }

    public void setCounter(String counter) {
        this.counter = counter;
    }

    public String getCounter() {
        return counter;
    }

    public void setPreviewMediaUrl(String previewMediaUrl) {
        this.previewMediaUrl = previewMediaUrl;
    }

    /**
     * For a station this is the now-playing preview link set by setData; for a track it is the
     * playable URL itself.
     */
    public String getPreviewMediaUrl() {
        return getAudioType() == PlaylistManager.TYPE_STREAM ? previewMediaUrl : getMediaUrl();
    }

    public void setAltCovers(String artworkRadioUri) {
        this.defaultArtworkUri = artworkRadioUri;
    }

    @Override
    public int getAudioType() {
        // Any non-null prefix makes the item a stream, whether or not a Stream was supplied.
        return getRadioPrefix() != null ? PlaylistManager.TYPE_STREAM : PlaylistManager.TYPE_TRACK;
    }

    @Override
    public int getMediaType() {
        // Returns 1 when a playable or downloaded source exists, otherwise 0.
        return hasTrack() ? 1 : 0;
    }

    @Override
    public String getDownloadedMediaUri() {
        return downloadedMediaUri;
    }

    public void setLogo(int id) {
        this.radioLogo = id;
    }

    public int getLogo(){
        return radioLogo;
    }

    @Override
    @NonNull
    public String getThumbnailUrl() {
        // Both the thumbnail and artwork getters return artworkUrl and fall back to
        // defaultArtworkUri without consulting the thumbnailUrl field. A station without
        // now-playing artwork therefore shows its asset image.
        return artworkUrl != null ? artworkUrl : defaultArtworkUri;
    }

    @Override
    @NonNull
    public String getArtworkUrl() {
        return artworkUrl != null ? artworkUrl : defaultArtworkUri;
    }

    public String getDefaultArtworkUri() {
        return defaultArtworkUri;
    }

    public void setRecordState(boolean isRecord) {
        this.isRecording = isRecord;
    }

    public boolean getRecordState() {
        return isRecording;
    }

    @Nullable
    public String getRadioPrefix() {
        return radioPrefix;
    }

    public boolean hasLocalCopy() {
        return getDownloadedMediaUri() != null;
    }

    public boolean isPlaying() {
        return playbackState == PlaylistServiceCore.PlaybackState.PLAYING;
    }

    public void setPlaybackState(PlaylistServiceCore.PlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    public boolean isBuffering() {
        // PREPARING, SEEKING and RETRIEVING all count as buffering; PLAYING and the other states
        // do not.
        return playbackState == PlaylistServiceCore.PlaybackState.PREPARING
                || playbackState == PlaylistServiceCore.PlaybackState.SEEKING
                || playbackState == PlaylistServiceCore.PlaybackState.RETRIEVING;
    }

    public boolean hasTrack() {
        // For a station this depends on the Stream returning a URL at the current bitrate.
        return getMediaUrl() != null || getDownloadedMediaUri() != null;
    }

    public void setBackgroundResource(int background) {
        this.backgroundResource = background;
    }

    @Override
    @Nullable
    public String getMediaUrl() {
        // Reads PlaylistManager.getBitrate on every call, so a changed setting takes effect on the
        // next lookup.
        return stream == null ? super.getMediaUrl() : stream.getStream(PlaylistManager.getBitrate());
    }

    public int getBackgroundResource() {
        return backgroundResource;
    }

    /**
     * Copies now-playing data onto the item. The source's media URL goes to previewMediaUrl, so a
     * station's Stream is left untouched.
     */
    public void setData(Audio data) {
        this.setSong(data.getSong());
        this.setArtist(data.getArtist());
        this.setThumbnailUrl(data.getThumbnailUrl());
        this.setArtworkUrl(data.getArtworkUrl());
        this.setPreviewMediaUrl(data.getMediaUrl());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the mediaUrl field rather than getMediaUrl(), so a station's stream URL is not
     * carried in the parcel.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Same order as read in RadioItem(Parcel)
        parcel.writeInt(radioLogo);
        parcel.writeString(radioPrefix);
        parcel.writeString(defaultArtworkUri);
        parcel.writeString(downloadedMediaUri);
        parcel.writeString(previewMediaUrl);
        parcel.writeString(counter);
        parcel.writeString(tracklist);
        parcel.writeString(artworkUrl);
        parcel.writeString(thumbnailUrl);
        parcel.writeString(title);
        parcel.writeString(artist);
        parcel.writeString(song);
        parcel.writeLong(id);
        parcel.writeLong(playlistId);
        parcel.writeString(mediaUrl);
    }
}
