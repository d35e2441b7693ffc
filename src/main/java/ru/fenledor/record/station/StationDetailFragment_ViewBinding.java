/*
 * Binds view fields of a StationDetailFragment to views found by id under a root view, and
 * releases them through Butter Knife's Unbinder contract. The constructor fills seventeen fields
 * on the target, each through Utils.findRequiredViewAsType. That call throws if the id is absent
 * or the view has another type, and the quoted field name appears in that error. unbind nulls the
 * same seventeen fields and the stored target, so the fragment keeps no views afterwards. It can
 * succeed only once per binding.
 */
package ru.fenledor.record.station;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.fenledor.record.R;
import ru.fenledor.record.view.CircleProgressBar;

public class StationDetailFragment_ViewBinding implements Unbinder {
  private StationDetailFragment target;

  /**
   * Must run on the UI thread. source must be the root of an inflated layout that contains every
   * id below.
   */
  @UiThread
  public StationDetailFragment_ViewBinding(StationDetailFragment target, View source) {
    this.target = target;

    target.mCoverFlow = Utils.findRequiredViewAsType(source, R.id.radioPager, "field 'mCoverFlow'", ViewPager.class);
    target.mPreviousButton = Utils.findRequiredViewAsType(source, R.id.left_nav, "field 'mPreviousButton'", ImageButton.class);
    target.mNextButton = Utils.findRequiredViewAsType(source, R.id.right_nav, "field 'mNextButton'", ImageButton.class);
    target.mPlayPauseButton = Utils.findRequiredViewAsType(source, R.id.play_pause, "field 'mPlayPauseButton'", ImageButton.class);
    target.mRecordButton = Utils.findRequiredViewAsType(source, R.id.record, "field 'mRecordButton'", ImageButton.class);
    target.mMoreButton = Utils.findRequiredViewAsType(source, R.id.more, "field 'mMoreButton'", ImageButton.class);
    target.mCollapseButton = Utils.findRequiredViewAsType(source, R.id.collapse, "field 'mCollapseButton'", ImageButton.class);
    target.mRemoveButton = Utils.findRequiredViewAsType(source, R.id.remove, "field 'mRemoveButton'", ImageButton.class);
    target.mDownloadButton = Utils.findRequiredViewAsType(source, R.id.download, "field 'mDownloadButton'", ImageButton.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", ProgressBar.class);
    target.mArtistTextView = Utils.findRequiredViewAsType(source, R.id.artist, "field 'mArtistTextView'", TextView.class);
    target.mSongTextView = Utils.findRequiredViewAsType(source, R.id.song, "field 'mSongTextView'", TextView.class);
    target.mCurrentPositionTextView = Utils.findRequiredViewAsType(source, R.id.currentPosition, "field 'mCurrentPositionTextView'", TextView.class);
    target.mDurationTextView = Utils.findRequiredViewAsType(source, R.id.duraion, "field 'mDurationTextView'", TextView.class);
    // Found as the app's own CircleProgressBar class, so the layout must declare that view type
    // under this id.
    target.mCircleProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mCircleProgressBar'", CircleProgressBar.class);
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar, "field 'mSeekBar'", SeekBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    StationDetailFragment target = this.target;
    // A second unbind finds target already null and throws, so each binding must be unbound
    // exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so this binding holds no reference to the fragment after
    // unbinding.
    this.target = null;

    // Nulling every bound field drops the fragment's references to the old view hierarchy, so
    // those views can be released after unbind.
    target.mCoverFlow = null;
    target.mPreviousButton = null;
    target.mNextButton = null;
    target.mPlayPauseButton = null;
    target.mRecordButton = null;
    target.mMoreButton = null;
    target.mCollapseButton = null;
    target.mRemoveButton = null;
    target.mDownloadButton = null;
    target.mTitle = null;
    target.mLoader = null;
    target.mArtistTextView = null;
    target.mSongTextView = null;
    target.mCurrentPositionTextView = null;
    target.mDurationTextView = null;
    target.mCircleProgressBar = null;
    target.mSeekBar = null;
  }
}
