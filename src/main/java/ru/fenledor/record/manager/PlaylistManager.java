/*
 * Adapts the playlist library's list manager to radio items: streams are started and stopped while
 * tracks are paused, and the media service is sent intents to start or stop recording. The chosen
 * bitrate is kept in shared preferences, and listener lists are told of record, bitrate, timer and
 * metadata changes. Download and removal events from the file manager update the matching items,
 * and a removal can stop playback and reload the stations. A sleep timer schedules the library's
 * stop intent through the alarm manager.
 */
package ru.fenledor.record.manager;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.devbrackets.android.playlistcore.manager.ListPlaylistManager;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ru.fenledor.record.App;
import ru.fenledor.record.data.RadioItem;
import ru.fenledor.record.service.MediaService;

public class PlaylistManager extends ListPlaylistManager<RadioItem> implements FilesCallback {

  /**
   * Bounds of the bitrate indices, used by the IntRange annotations on the bitrate methods.
   */
  public static final int BITRATE_MIN = 0;
  public static final int BITRATE_MAX = 3;

  public static final int BITRATE_XAAC = 0;
  public static final int BITRATE_AAC = 1;
  public static final int BITRATE_128 = 2;
  public static final int BITRATE_320 = 3;
  /**
   * Indexed by the bitrate constants, so BITRATES[getBitrate()] gives the label; the default
   * BITRATE_128 gives "MEDIUM (128 kbps)".
   */
  public static final String[] BITRATES = {"XLOW (32 kbps)", "LOW (64 kbps)", "MEDIUM (128 kbps)", "HIGH (320 kbps)"};

  public static final int TYPE_STREAM = 0;
  public static final int TYPE_TRACK = 1;

  /**
   * Intent actions sent to the media service class; startRecord and stopRecord differ only in
   * which one they set.
   */
  public static final String ACTION_START_RECORD = "start_record";
  public static final String ACTION_STOP_RECORD = "stop_record";

  /**
   * Preference key under which getBitrate and setBitrate store the bitrate index.
   */
  private static final String BITRATE = "bitrate";

  private List<OnRecordStateListener> callbackRecordStateListener = new ArrayList<>();
  private List<OnBitrateChangedListener> callbackBitrateListener = new ArrayList<>();
  private List<OnTimerStateChanged> callbackTimerStateListener = new ArrayList<>();

  /**
   * Held weakly, so registering does not keep a listener alive; cleared entries are skipped on
   * dispatch and dropped on unregister.
   */
  private List<WeakReference<RadioMetaUpdateListener>> mMetaUpdateListeners = new ArrayList<>();

  @NonNull
  @Override
  protected Application getApplication() {
    return App.getApplication();
  }

  @NonNull
  @Override
  protected Class<? extends Service> getMediaServiceClass() {
    return MediaService.class;
  }

  /**
   * Restarts the current item from the start of the whole list only while playing or preparing; a
   * paused or stopped player is left alone.
   */
  public void restartTrack() {
    if (getCurrentPlaybackState() == PlaylistServiceCore.PlaybackState.PLAYING ||
            getCurrentPlaybackState() == PlaylistServiceCore.PlaybackState.PREPARING) {
      play(items, currentPosition, 0, false);
    }
  }

  /**
   * Streams are started through play(0, false) and tracks toggle pause and play; since
   * getCurrentItem falls back to the first item, the null branch is reached only when the list
   * itself is null.
   */
  public void invokePlay() {
    if (getCurrentItem() != null) {
      if (getCurrentItem().getAudioType() == TYPE_STREAM) {
        super.play(0, false);
      } else {
        super.invokePausePlay();
      }
    } else {
      super.invokePausePlay();
    }
  }

  /**
   * Streams are stopped rather than paused, while tracks toggle like invokePlay.
   */
  public void invokePause() {
    if (getCurrentItem() != null) {
      if (getCurrentItem().getAudioType() == TYPE_STREAM) {
        super.invokeStop();
      } else {
        super.invokePausePlay();
      }
    } else {
      super.invokePausePlay();
    }
  }

  /**
   * Recording runs in the media service, so the command goes as an intent through startService
   * rather than as a direct call.
   */
  private void startRecord() {
    Intent intent = new Intent(getApplication(), getMediaServiceClass());
    intent.setAction(ACTION_START_RECORD);
    getApplication().startService(intent);
  }

  private void stopRecord() {
    Intent intent = new Intent(getApplication(), getMediaServiceClass());
    intent.setAction(ACTION_STOP_RECORD);
    getApplication().startService(intent);
  }

  public void invokeStartStopRecord() {
    if (isRecording())
      stopRecord();
    else
      startRecord();
  }

  /**
   * False while no service is bound; the cast holds because getMediaServiceClass names
   * MediaService.
   */
  public boolean isRecording() {
    return (service != null && ((MediaService) service).isRecording());
  }

  /**
   * The same intent is what setTimer schedules to stop playback.
   */
  public PendingIntent getStopPendingIntent() {
    return stopPendingIntent;
  }

  /**
   * Does nothing when the id is not in the list or the list is null; removing an item before the
   * current one moves the current position back with its item.
   */
  public void removeItem(long id) {
    int position = getPositionForItem(id);
    if (position != -1) {
      if (items != null)
        items.remove(position);
      // With current 3, removing position 1 leaves current at 2, still the same item; removing
      // position 3 itself keeps 3, which now points at the item that followed.
      if (position < currentPosition)
        currentPosition--;
    }
  }

  /**
   * Matches by id and swaps the item in place, so positions and the current index do not move; an
   * unknown id is ignored.
   */
  public void replaceItem(RadioItem item) {
    int position = getPositionForItem(item.getId());
    if (position != -1) {
      if (items != null)
        items.set(position, item);
    }
  }

  @Override
  public RadioItem getCurrentItem() {
    RadioItem item = super.getCurrentItem();
    if (item == null) {
      if (items != null) {
        item = items.get(0);
      }
    }
    return item;
  }

  /**
   * The ArrayList copy holds the same item objects, so the playback and record state are written
   * onto the shared current item; returns null for a null or empty list.
   */
  @Nullable
  public ArrayList<RadioItem> getItems() {
    ArrayList<RadioItem> handledItems = null;
    if (items != null && items.size() != 0) {
      handledItems = new ArrayList<>(items);
      handledItems.get(getCurrentPosition()).setPlaybackState(getCurrentPlaybackState());
      handledItems.get(getCurrentPosition()).setRecordState(isRecording());
    }
    return handledItems;
  }

  /**
   * A start past the end is clamped to the last index without a type check. Otherwise it walks
   * back over disallowed items and wraps to the last index if none is found: with five items and 0
   * to 2 disallowed, position 2 gives 4.
   */
  @Override
  public int findPreviousAllowedPosition(@IntRange(from = 0) int position) {
    if (position >= getItemCount()) {
      position = getItemCount() - 1;
    } else {
      while (position >= 0 && !(isAllowedType(getItem(position)))) {
        position--;
      }

      if (position < 0) {
        position = getItemCount() - 1;
      }
    }
    return position;
  }

  /**
   * Walks forward over disallowed items and wraps to 0 when none remains or the start is past the
   * end, without checking item 0: with five items and 3 and 4 disallowed, position 3 gives 0.
   */
  @Override
  public int findNextAllowedPosition(@IntRange(from = 0) int position) {
    int result;
    if (position < getItemCount()) {
      while (position < getItemCount() && position >= 0 && !(isAllowedType(getItem(position)))) {
        position++;
      }
      result = (position < getItemCount()) ? position : 0;
    } else {
      result = 0;
    }
    return result;
  }

  public static int getBitrate() {
    Context context = App.getApplication();
    // Reads the preferences file named after the package; BITRATE_128 is returned when nothing has
    // been stored.
    return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getInt(BITRATE, BITRATE_128);
  }

  /**
   * commit writes synchronously and its result is returned; listeners are told of the new value
   * whatever that result is.
   */
  public boolean setBitrate(@IntRange(from = BITRATE_MIN, to = BITRATE_MAX) int bitrate) {
    Context context = App.getApplication();
    SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(BITRATE, bitrate);
    onBitrateChanged(bitrate);
    return editor.commit();
  }

  /**
   * Makes this manager the file manager's callback, so onFileDownloaded and onFileRemoved receive
   * its events.
   */
  public void registerFilesListeners(FileManager fileManager) {
    fileManager.registerFilesCallback(this);
  }

  public void unregisterFilesListeners(FileManager fileManager) {
    fileManager.unregisterFilesCallback(this);
  }

  public void registerMetaUpdateListener(RadioMetaUpdateListener radioMetaUpdateListener) {
    mMetaUpdateListeners.add(new WeakReference<>(radioMetaUpdateListener));
  }

  /**
   * Removes every entry equal to the listener and any cleared entry; going through the iterator
   * lets items be removed during the loop.
   */
  public void unRegisterMetaUpdateListener(RadioMetaUpdateListener radioMetaUpdateListener) {
    Iterator<WeakReference<RadioMetaUpdateListener>> iterator = mMetaUpdateListeners.iterator();
    while (iterator.hasNext()) {
      RadioMetaUpdateListener callbackMeta = iterator.next().get();
      if (callbackMeta == null || callbackMeta.equals(radioMetaUpdateListener)) {
        iterator.remove();
      }
    }
  }

  public void onRadioMetaUpdated(RadioItem metaData) {
    for (WeakReference<RadioMetaUpdateListener> callbackMeta : mMetaUpdateListeners) {
      RadioMetaUpdateListener listener = callbackMeta.get();
      // the listener may already have been collected
      if (listener != null) {
        listener.OnMetaUpdated(metaData);
      }
    }
  }

  /**
   * Builds "title - dd.MM.yy - HH-mm-ss" plus a suffix; a slash in the title becomes a space so it
   * cannot add a directory level, e.g. "Rock/Pop" gives "Rock Pop - ...".
   */
  public static File getPathForRecordings(String title) throws IOException {

    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy - HH-mm-ss", Locale.getDefault());
    String strTime = dateFormat.format(new Date());

    File path = getPathForRecordings();
    String suffix = ".mp3";
    // The .aac suffix is used only when the bitrate is one of the two AAC levels and the current
    // item is a stream; everything else is saved as .mp3.
    if ((getBitrate() == PlaylistManager.BITRATE_AAC || getBitrate() == PlaylistManager.BITRATE_XAAC) &&
            App.getApplication().getPlaylistManager().getCurrentItem().getAudioType() == PlaylistManager.TYPE_STREAM) {
      suffix = ".aac";
    }
    title = title.replace("/", " ");
    return new File(path, title + " - " + strTime + suffix);
  }

  /**
   * Creates the public Music directory and its RadioRecordRecordings subfolder when they are
   * absent; mkdir on an existing directory just returns false.
   */
  public static File getPathForRecordings() throws IOException {
    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    path.mkdir();
    File folder = new File(path + "/RadioRecordRecordings");
    folder.mkdir();
    folder.createNewFile();
    return folder;
  }

  @Override
  public void onFileProgress(String url, long bytes, long bytesTotal) {

  }

  /**
   * A failed download changes nothing; on success only the first item with an equal media URL gets
   * its downloaded file set.
   */
  @Override
  public void onFileDownloaded(String url, boolean success) {
    if (items != null && success) {
      for (RadioItem item : items) {
        if (item.getMediaUrl() != null && item.getMediaUrl().equals(url)) {
          item.setDownloadedMediaUri(FileManager.getDownloadedFile(item));
          break;
        }
      }
    }
  }

  /**
   * Clears the downloaded file of the item with the same id. If hasTrack then reports false the
   * item is removed, and playback restarts if items remain; otherwise it stops and the list is
   * reset to the stations at position 0.
   */
  @Override
  public void onFileRemoved(RadioItem item) {
    if (items != null) {
      for (RadioItem radioItem : items) {
        if (radioItem.getId() == item.getId()) {
          radioItem.setDownloadedMediaUri(null);
          if (!radioItem.hasTrack()) {
            removeItem(item.getId());
            if (items.size() > 0) {
              restartTrack();
            } else {
              invokeStop();
              setParameters(App.getApplication().getRadio().getStations(), 0);
            }
          }
          break;
        }
      }
    }
  }

  /**
   * These listeners are held strongly, so each must unregister itself to be released.
   */
  public void onRecordStateChanged(boolean isRecord) {
    for (OnRecordStateListener callback : callbackRecordStateListener) {
      callback.OnRecordStateChanged(isRecord);
    }
  }

  public void onBitrateChanged(@IntRange(from = BITRATE_MIN, to = BITRATE_MAX) int bitrate) {
    for (OnBitrateChangedListener callback : callbackBitrateListener) {
      callback.OnBitrateChanged(bitrate);
    }
  }

  public void registerRecordStateListener(OnRecordStateListener callback) {
    callbackRecordStateListener.add(callback);
  }

  /**
   * Looks the listener up by equals and removes it by that index.
   */
  public void unregisterRecordStateListener(OnRecordStateListener callback) {
    callbackRecordStateListener.remove(callbackRecordStateListener.indexOf(callback));
  }

  public void registerBitrateListener(OnBitrateChangedListener callback) {
    callbackBitrateListener.add(callback);
  }

  public void unregisterBitrateListener(OnBitrateChangedListener callback) {
    callbackBitrateListener.remove(callbackBitrateListener.indexOf(callback));
  }

  public interface OnRecordStateListener {
    void OnRecordStateChanged(boolean isRecording);
  }

  public interface OnBitrateChangedListener {
    void OnBitrateChanged(@IntRange(from = BITRATE_MIN, to = BITRATE_MAX) int bitrate);
  }

  public interface RadioMetaUpdateListener {
    void OnMetaUpdated(RadioItem metaData);
  }


  /**
   * Wall-clock time in milliseconds at which the timer fires, or 0 when cleared.
   */
  private long mTimerTime = 0;

  /**
   * Cancels any earlier alarm first so only one is pending. RTC alarms do not wake a sleeping
   * device. Listeners get the absolute time: a period of 600000 gives now plus ten minutes.
   */
  public void setTimer(long period) {
    AlarmManager alarmManager = (AlarmManager) getApplication().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(stopPendingIntent);
    mTimerTime = System.currentTimeMillis() + period;
    alarmManager.set(AlarmManager.RTC, mTimerTime, stopPendingIntent);
    onTimerStateChanged(mTimerTime);
  }

  /**
   * Listeners receive 0, which is how they tell a cleared timer from a set one.
   */
  public void clearTimer() {
    AlarmManager alarmManager = (AlarmManager) getApplication().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(stopPendingIntent);
    mTimerTime = 0;
    onTimerStateChanged(mTimerTime);
  }

  /**
   * Remaining milliseconds clamped at 0, so once the alarm time has passed isTimerSet turns false
   * even though mTimerTime is not reset.
   */
  public long getTimer() {
    return Math.max(mTimerTime - System.currentTimeMillis(), 0);
  }

  public boolean isTimerSet() {
    return getTimer() > 0;
  }

  public void onTimerStateChanged(long time) {
    for (OnTimerStateChanged callback : callbackTimerStateListener) {
      callback.OnTimerStateChanged(time);
    }
  }

  public void registerTimerStateChanged(OnTimerStateChanged callback) {
    callbackTimerStateListener.add(callback);
  }

  public void unregisterTimerStateChanged(OnTimerStateChanged callback) {
    callbackTimerStateListener.remove(callbackTimerStateListener.indexOf(callback));
  }

  public interface OnTimerStateChanged {
    void OnTimerStateChanged(long time);
  }
}
