/*
 * Holds a playlist entry for the playlistcore library: media URLs, artist, song and extra text,
 * plus playing and buffering flags set by setState. It crosses a Parcel as a fixed array of eight
 * strings. writeToParcel writes them, and the Parcel constructor, called by CREATOR, reads them
 * back in the same order. Only those strings survive parceling; id and both flags come back as 0
 * and false.
 */
package ru.fenledor.record.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.devbrackets.android.playlistcore.manager.IPlaylistItem;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore;

import ru.fenledor.record.R;

public class TrackItem implements IPlaylistItem, Parcelable {
	private int id;
	private String MediaUrl;
	private String DownloadedMediaUri;
	private String ThumbnailUrl;
	private String ArtworkUrl;
	private String Artist;
	private String Song;
	private String AdditionalInfo;
	private String Tracklist;
	private boolean isPlaying = false;
	private boolean isBuffering = false;

	/**
	 * Index order must match writeToParcel, and the array length must equal the eight strings
	 * written, or readStringArray fails.
	 */
	public TrackItem(Parcel source) {
		String[] data = new String[8];
		source.readStringArray(data);
		this.MediaUrl = data[0];
		this.ThumbnailUrl = data[1];
		this.ArtworkUrl = data[2];
		this.Artist = data[3];
		this.Song = data[4];
		this.AdditionalInfo = data[5];
		this.Tracklist = data[6];
		this.DownloadedMediaUri = data[7];
	}
	
	/**
	 * Artwork comes before thumbnail in the parameters; id, info, tracklist and downloaded URI
	 * start unset.
	 */
	public TrackItem(@Nullable String MediaUrl, String ArtworkUrl, String ThumbnailUrl, String Song, String Artist) {
		this.MediaUrl = MediaUrl;
		this.ThumbnailUrl = ThumbnailUrl;
		this.ArtworkUrl = ArtworkUrl;
		this.Artist = Artist;
		this.Song = Song;
	}

	public void setAdditionalInfo(String info) {
		this.AdditionalInfo = info;
	}
	
	public String getAdditionalInfo() {
		return AdditionalInfo;
	}

	public void setTracklist(String tracklist) {
		this.Tracklist = tracklist;
	}

	public String getTracklist() {
		return Tracklist;
	}

	public void setDownloadedMediaUri (String path) {
		this.DownloadedMediaUri = path;
	}
	
	@Override
	public long getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public long getPlaylistId() {
		// Always reports playlist id 0 and media type 1, whatever else the item holds.
		return 0;
	}

	@Override
	public int getMediaType() {
		return 1;
	}

	@Override
	public String getMediaUrl() {
		return MediaUrl;
	}

	@Override
	public String getDownloadedMediaUri() {
		return DownloadedMediaUri;
	}

	/**
	 * Returns the artwork URL; the stored thumbnail URL is only kept for parceling.
	 */
	@Override
	public String getThumbnailUrl() {
		return ArtworkUrl;
	}

	@Override
	public String getArtworkUrl() {
		return ArtworkUrl;
	}

	/**
	 * The title is always empty. The song is exposed through getAlbum instead, and toString joins
	 * artist and song as "Artist - Song".
	 */
	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public String getAlbum() {
		return Song;
	}

	@Override
	public String getArtist() {
		return Artist;
	}

	@Override
	public String toString() {
		return Artist + " - " + Song;
	}
	
	public String getSong() {
		return Song;
	}
	
	public void setSong(String song) {
		this.Song = song;
	}
	
	public void setArtist(String artist) {
		this.Artist = artist;
	}
	
	public void setArtworkUrl(String artworkUrl) {
		this.ArtworkUrl = artworkUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.ThumbnailUrl = thumbnailUrl;
	}
	
	public boolean isPlaying() { return isPlaying; }
	
	public void setIsPlaying(boolean isPlaying) { this.isPlaying = isPlaying; }
	
	public boolean isBuffering() { return isBuffering; }
	
	public void setIsBuffering(boolean isBuffering) { this.isBuffering = isBuffering; }

	/**
	 * Clears both flags first, so at most one is true afterwards. RETRIEVING, PREPARING and
	 * SEEKING mean buffering, PLAYING means playing, and any other state leaves both false.
	 */
	public void setState(PlaylistServiceCore.PlaybackState state) {
		setIsPlaying(false);
		setIsBuffering(false);

		switch (state) {
			case RETRIEVING:
			case PREPARING:
			case SEEKING:
				setIsBuffering(true);
				break;

			case PLAYING:
				setIsPlaying(true);
				break;

			default:
				break;
		}
	}

	public int getLogo() {
		return R.mipmap.ic_launcher;
	}

	public String getPrefix() {
		return "track";
	}

	public String getRadioTitle() {
		return "";
	}


	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The flags argument is ignored; keep this array order in step with the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int i) {
		String[] strings = {
				this.MediaUrl,
				this.ThumbnailUrl,
				this.ArtworkUrl,
				this.Artist,
				this.Song,
				this.AdditionalInfo,
				this.Tracklist,
				this.DownloadedMediaUri
		};
		parcel.writeStringArray(strings);
	}

	public static final Creator<TrackItem> CREATOR = new Creator<TrackItem>() {
		@Override
		public TrackItem createFromParcel(Parcel source) {
			return new TrackItem(source);
		}

		@Override
		public TrackItem[] newArray(int size) {
			return new TrackItem[size];
		}
	};

}
