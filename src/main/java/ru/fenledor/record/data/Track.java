/*
 * Builds lists of playable RadioItem entries from two kinds of source. Local lists come from audio
 * files in the recordings and downloads folders: each folder is listed, each "author - song" file
 * name is parsed, and each file's duration tag is read, all synchronously. Remote lists come from
 * station, history, top and podcast data requested through App.getApi(), and arrive later through
 * OnReturnTracksListener or OnReturnPodcastsListener from a Retrofit callback. One shared instance
 * holds the Context set by init, which the list builders use for string resources, so init must
 * run before them. Static helpers format sizes, times and durations and find a downloaded copy of
 * an item.
 */
package ru.fenledor.record.data;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fenledor.record.App;
import ru.fenledor.record.R;
import ru.fenledor.record.grid.GridItem;
import ru.fenledor.record.manager.FileManager;
import ru.fenledor.record.manager.PlaylistManager;
import ru.fenledor.record.models.AudioResponse;
import ru.fenledor.record.models.PodcastResponse;
import ru.fenledor.record.models.RecordResponse;
import ru.fenledor.record.models.StationResponse;

public class Track {

	private static Track sInstance;
	private Context mContext;

	/**
	 * Recordings and downloads use fixed playlist ids, while history and top add their constant to
	 * the station id: station 5 gives history id 1048581 and top id 1029.
	 */
	private static final int RECORDINGS_PLAYLIST = 1;
	private static final int DOWNLOADS_PLAYLIST = 2;
	private static final int HISTORY_PLAYLIST = 1048576;
	private static final int TOP_PLAYLIST = 1024;
	
	private Track() {}
	
	/**
	 * Creates the shared instance lazily on the first call; init must still be called to supply
	 * the Context.
	 */
	public static Track getInstance() {
		if (sInstance == null) sInstance = new Track();
		return sInstance;
	}
	
	public Track init(Context context) {
		this.mContext = context;
		// Returns the shared instance so the call can be chained after getInstance().
		return sInstance;
	}
	
	/**
	 * Builds one item per file in the recordings folder, in reverse listing order. A file whose
	 * name lacks " - " or whose duration can't be read throws inside the inner catch and is
	 * skipped. An IOException while getting the folder path makes the method return null instead
	 * of a list.
	 */
	public List<RadioItem> getRecordings() {
		try {
			ArrayList<File> files = getFilesFromPath(PlaylistManager.getPathForRecordings());
			List<RadioItem> items = new ArrayList<>();
			String logo = "file:///android_asset/rec.png";
			String title = mContext.getString(R.string.recordings);
			for (File f : files) {
				String name = f.getName();
				try {
					String size = readableFileSize(f.length());
					// "Artist - Song" gives author "Artist" and song "Song (1.5 kB)"; any parts
					// after a second " - " are dropped, and no extension is removed here.
					String[] subStr = name.split(" - ");
					String song = subStr[1]+ " ("+ size +")";
					String author = subStr[0];
					String duration = getDuration(f.getAbsolutePath());
					String path = "file:///" + f.getAbsolutePath();
					RadioItem item = new RadioItem(null, logo, logo, title, song, author);
					item.setCounter(duration);
					item.setDownloadedMediaUri(path);
					item.setPlaylistId(RECORDINGS_PLAYLIST);
					items.add(item);
				} catch (Exception ignored) {}
			}
			return items;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same parsing as getRecordings, but for the downloads folder, with the ".mp3" text removed
	 * first and the downloads playlist id.
	 */
	public List<RadioItem> getDownloads() {
		try {
			ArrayList<File> files = getFilesFromPath(FileManager.getPathForDownloads());
			List<RadioItem> items = new ArrayList<>();
			String logo = "file:///android_asset/download.png";
			String title = mContext.getString(R.string.downloads);
			for (File f : files) {
				// replace removes every ".mp3" occurrence, so "A - B.mp3" gives song "B";
				// getLocalPath looks for names in this same "<name>.mp3" form.
				String name = f.getName().replace(".mp3", "");
				try {
					String size = readableFileSize(f.length());
					String[] subStr = name.split(" - ");
					String song = subStr[1]+ " ("+ size +")";
					String author = subStr[0];
					String duration = getDuration(f.getAbsolutePath());
					String path = "file:///" + f.getAbsolutePath();
					RadioItem item = new RadioItem(null, logo, logo, title, song, author);
					item.setCounter(duration);
					item.setDownloadedMediaUri(path);
					item.setPlaylistId(DOWNLOADS_PLAYLIST);
					items.add(item);
				} catch (Exception ignored) {}
			}
			return items;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private ArrayList<File> getFilesFromPath(File path) {
		// listFiles gives no ordering guarantee, so the reversed list only reflects whatever order
		// the file system returned.
		ArrayList<File> files = new ArrayList<>(Arrays.asList(path.listFiles()));
		Collections.reverse(files);
		return files;
	}
	
	public void getHistory(final RadioItem radioItem, final OnReturnTracksListener listener) {
		// The playlist id is station id plus HISTORY_PLAYLIST, and the list name is the history
		// label and station title on two lines.
		final long playlistId = radioItem.getId() + HISTORY_PLAYLIST;
		final String name = mContext.getString(R.string.history) + "\n" +radioItem.getTitle();
		// The request runs asynchronously. The listener is called only when the response has a
		// body; a failure or an empty body produces no call at all.
		App.getApi().getStation(radioItem.getRadioPrefix()).enqueue(new Callback<RecordResponse<StationResponse>>() {
			@Override
			public void onResponse(@NonNull Call<RecordResponse<StationResponse>> call, @NonNull Response<RecordResponse<StationResponse>> response) {
				RecordResponse<StationResponse> recordResponse = response.body();
				if (recordResponse != null) {
					List<RadioItem> items = new ArrayList<>();
					List<AudioResponse> history = recordResponse.getResult().getHistory();
					if (history != null) {
						for (AudioResponse audioResponse : history) {
							RadioItem item = new RadioItem(audioResponse);
							item.setLogo(radioItem.getLogo());
							// The counter shows the track's start time as HH:mm in the device's
							// default time zone.
							item.setCounter(readableTime(item.getStartTime()));
							item.setPlaylistId(playlistId);
							items.add(item);
						}
					}
					listener.returnTracks(items, name);
				}
			}

			@Override
			public void onFailure(@NonNull Call<RecordResponse<StationResponse>> call, @NonNull Throwable t) {

			}
		});
	}

	/**
	 * Same flow as getHistory, but reads the top list and offsets the playlist id by TOP_PLAYLIST.
	 */
	public void getTop(final RadioItem radioItem, final OnReturnTracksListener listener) {
		final long playlistId = radioItem.getId() + TOP_PLAYLIST;
		final String name = mContext.getString(R.string.top) + "\n" +radioItem.getTitle();

		App.getApi().getStation(radioItem.getRadioPrefix()).enqueue(new Callback<RecordResponse<StationResponse>>() {
			@Override
			public void onResponse(@NonNull Call<RecordResponse<StationResponse>> call, @NonNull Response<RecordResponse<StationResponse>> response) {
				RecordResponse<StationResponse> recordResponse = response.body();
				if (recordResponse != null) {
					List<RadioItem> items = new ArrayList<>();
					List<AudioResponse> top = recordResponse.getResult().getTop();
					if (top != null) {
						for (AudioResponse audioResponse : top) {
							RadioItem item = new RadioItem(audioResponse);
							item.setLogo(radioItem.getLogo());
							// The counter is getStartTime divided by 1000 as a plain number; 42000
							// gives "42".
							item.setCounter(String.valueOf(item.getStartTime()/1000));
							item.setPlaylistId(playlistId);
							items.add(item);
						}
					}
					listener.returnTracks(items, name);
				}
			}

			@Override
			public void onFailure(@NonNull Call<RecordResponse<StationResponse>> call, @NonNull Throwable t) {

			}
		});
	}
	
	/**
	 * Receives the finished list and its display name on the Retrofit callback thread.
	 */
	public interface OnReturnTracksListener {
		void returnTracks(List<RadioItem> playlist, String name);
	}

	public void getPodcasts(final OnReturnPodcastsListener listener) {
		App.getApi().getPodcasts().enqueue(new Callback<RecordResponse<List<PodcastResponse>>>() {
			@Override
			public void onResponse(@NonNull Call<RecordResponse<List<PodcastResponse>>> call, @NonNull Response<RecordResponse<List<PodcastResponse>>> response) {
				RecordResponse<List<PodcastResponse>> recordResponse = response.body();
				if (recordResponse != null) {
					List<GridItem> items = new ArrayList<>();
					// Each podcast becomes a grid tile tagged GridItem.PODCAST and carrying the
					// podcast id, which is the value getPodcast takes.
					for (PodcastResponse podcast : recordResponse.getResult()) {
						GridItem item = new GridItem(podcast.getCover(), podcast.getName(), GridItem.PODCAST, podcast.getId());
						items.add(item);
					}
					listener.returnPodcasts(items);
				}

			}

			@Override
			public void onFailure(@NonNull Call<RecordResponse<List<PodcastResponse>>> call, @NonNull Throwable t) {

			}
		});
	}

	/**
	 * Loads one podcast's episodes; every episode gets the podcast id as its playlist id and its
	 * own tracklist text.
	 */
	public void getPodcast(final long id, final OnReturnTracksListener listener) {
		App.getApi().getPodcast(id).enqueue(new Callback<RecordResponse<PodcastResponse>>() {
			@Override
			public void onResponse(Call<RecordResponse<PodcastResponse>> call, Response<RecordResponse<PodcastResponse>> response) {
				RecordResponse<PodcastResponse> recordResponse = response.body();
				if (recordResponse != null) {
					List<RadioItem> items = new ArrayList<>();
					for (AudioResponse audioResponse : recordResponse.getResult().getItems()) {
						// Both image sizes of the episode response are overwritten with the
						// podcast cover before the RadioItem is built from it.
						audioResponse.setImage100(recordResponse.getResult().getCover());
						audioResponse.setImage600(recordResponse.getResult().getCover());
						RadioItem item = new RadioItem(audioResponse);
						item.setPlaylistId(id);
						item.setTracklist(audioResponse.getPlaylist());
						items.add(item);
					}
					listener.returnTracks(items, recordResponse.getResult().getName());
				}
			}

			@Override
			public void onFailure(Call<RecordResponse<PodcastResponse>> call, Throwable t) {

			}
		});
	}

	public interface OnReturnPodcastsListener {
		void returnPodcasts(List<GridItem> playlist);
	}
	
	public static String getLocalPath(RadioItem radioItem) {
		try {
			String filePath = FileManager.getPathForDownloads() + "/" + radioItem.toString() + ".mp3";
			File newFile = new File(filePath);
			if (newFile.exists()) return "file:///"+newFile.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String readableFileSize(long size) {
		if(size <= 0) return "0";
		final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
		// The 1024-based exponent picks the unit: 5000000 gives log ratio 2.22, so the exponent is
		// 2, 5000000/1048576 = 4.77, and the result is "4.8 MB"; 1536 gives "1.5 kB".
		int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
	
	/**
	 * Returns "m:ss", e.g. 125000 ms gives "2:05"; minutes are not wrapped into hours. A file
	 * without a duration tag makes parseLong throw; the retriever is released either way.
	 */
	public String getDuration(String stringUri) throws IOException {
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		try {
			mediaMetadataRetriever.setDataSource(stringUri);
			String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			long millSecond = Long.parseLong(durationStr);
			int second = (int) ((millSecond % 60000) / 1000);
			String seconds = String.format("%02d", second);    //2 -> 02
			String minutes = String.valueOf(millSecond / 60000);

			return minutes +":"+ seconds;
		} finally {
			mediaMetadataRetriever.release();
		}
	}

	/**
	 * Uses Joda DateTime in the default zone, so the same millis can show different hours on
	 * different devices.
	 */
	private String readableTime(long millis) {
		DateTime dateTime = new DateTime(millis);
		return String.format(Locale.US, "%02d:%02d", dateTime.getHourOfDay(), dateTime.getMinuteOfHour());
	}

	/**
	 * Minutes are not wrapped into hours: 125000 ms gives "02:05" and 3725000 ms gives "62:05".
	 */
	public static String readableDuration(long duration) {
		return String.format("%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(duration),
				TimeUnit.MILLISECONDS.toSeconds(duration) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
		);
	}

	/**
	 * Polynomial hash with multiplier 31 starting from a fixed seed; overflow wraps silently in
	 * long arithmetic, so the result can be negative.
	 */
	public static long longHash(String string) {
		long h = 98764321261L;
		int l = string.length();
		char[] chars = string.toCharArray();

		for (int i = 0; i < l; i++) {
			h = 31*h + chars[i];
		}
		return h;
	}
	
}
