/*
 * Shows the radio stations in a retained fragment, as a list or a grid, and keeps each row in step
 * with playback and track metadata. onCreate reads the column count and gets the MetaManager, and
 * onCreateView builds the RecyclerView and adapter from the inherited mRadio station list.
 * onResume copies the playlist manager's current state into mRadio, refreshes the rows with the
 * current tracks, and only then registers for playlist and metadata callbacks; onPause unregisters
 * both. Playback-state changes and track updates both rebuild the list through mRadio.getStations
 * and swap it into the adapter.
 */
package ru.fenledor.record;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.devbrackets.android.playlistcore.listener.PlaylistListener;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore;

import java.util.Map;

import ru.fenledor.record.data.RadioItem;
import ru.fenledor.record.manager.MetaManager;
import ru.fenledor.record.models.Audio;

/**
 * A fragment representing a list of radio stations.
 * <p/>
 */
public class StationFragment
		extends DarkFragment
		implements PlaylistListener<RadioItem>, MetaManager.TracksUpdatedListener {

	/**
	 * Argument key for the grid column count; mColumnCount stays 1, a plain linear list, unless
	 * arguments supply another value.
	 */
	private static final String ARG_COLUMN_COUNT = "column-count";
	private int mColumnCount = 1;
	private StationRecyclerViewAdapter mStationsAdapter;
	private MetaManager mMetaManager;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public StationFragment() {
	}

	/**
	 * @return A new instance of fragment StationFragment.
	 */
	public static StationFragment newInstance() {
		return new StationFragment();
	}


	/**
	 * @param columnCount number of grid columns
	 * @return A new instance of fragment StationFragment.
	 */
	@SuppressWarnings("unused")
	public static StationFragment newInstance(final int columnCount) {
		// The count goes into the arguments bundle rather than a field so that onCreate reads it
		// back on every creation path.
		final StationFragment fragment = new StationFragment();
		final Bundle args = new Bundle();
		args.putInt(ARG_COLUMN_COUNT, columnCount);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Listeners are off while paused, so changes made during that time were never received;
		// they are pulled from the playlist manager here, but only when there is a current item.
		if (mPlaylistManager.getCurrentItem() != null) {
			mRadio.setPlaybackState(mPlaylistManager.getCurrentPlaybackState());
			mRadio.setCurrentId(mPlaylistManager.getCurrentItem().getId());
			mRadio.setRecordState(mPlaylistManager.isRecording());
		}
		Map<String, Audio> tracks = mMetaManager.getCurrentTracks();
		mStationsAdapter.swap(mRadio.getStations(tracks));


		mPlaylistManager.registerPlaylistListener(this);
		mMetaManager.registerCallback(this);
	}

	@Override
	public void onPause() {
		// Unregisters in the reverse order of onResume, so that no callback reaches the adapter
		// while the fragment is not resumed.
		mMetaManager.unregisterCallback(this);
		mPlaylistManager.unRegisterPlaylistListener(this);
		super.onPause();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If a bundle exists but lacks the key, getInt returns 0, and onCreateView treats that the
		// same as 1.
		if (getArguments() != null) {
			mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
		}
		mMetaManager = App.getApplication().getMetaManager();

		// The retained instance keeps mMetaManager and mColumnCount across configuration changes,
		// while onCreateView still runs again and builds a new adapter.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                         final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_list, container, false);

		final Context context = view.getContext();

		setTitle(context.getString(R.string.radios));

		final RecyclerView stationsRecyclerView = view.findViewById(R.id.list);

		// With change animations off, the frequent notifyDataSetChanged calls from swap redraw
		// rows in place instead of cross-fading them.
		final RecyclerView.ItemAnimator animator = stationsRecyclerView.getItemAnimator();
		if (animator instanceof SimpleItemAnimator) {
			((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
		}

		stationsRecyclerView.setHasFixedSize(true);

		// swap later clears and refills whatever list object is passed here, rather than replacing
		// it.
		mStationsAdapter = new StationRecyclerViewAdapter(mRadio.getStations(), mUiActionListener, mPlaylistManager);

		// Values 0 or 1 give a vertical list; for example, 3 gives a three-column grid.
		if (mColumnCount <= 1) {
			stationsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
		} else {
			stationsRecyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
		}

		stationsRecyclerView.setAdapter(mStationsAdapter);

		return view;
	}

	@Override
	public boolean onPlaylistItemChanged(@Nullable final RadioItem currentItem, final boolean hasNext, final boolean hasPrevious) {

		// A null item leaves the current id and playlist id as they were.
		if (currentItem != null) {
			mRadio.setCurrentId(currentItem.getId());
			mRadio.setCurrentPlaylistId(currentItem.getPlaylistId());
		}

		return false;
	}

	@Override
	public boolean onPlaybackStateChanged(@NonNull final PlaylistServiceCore.PlaybackState playbackState) {

		// The state must be set before getStations, so that the rebuilt items show the right play,
		// pause or loader control.
		mRadio.setPlaybackState(playbackState);
		Map<String, Audio> tracks = mMetaManager.getCurrentTracks();
		mStationsAdapter.swap(mRadio.getStations(tracks));


		return false;
	}

	@Override
	public void onTracksUpdated(final Map<String, Audio> tracks) {
		// Uses the tracks handed to the callback directly rather than asking the MetaManager
		// again.
		mStationsAdapter.swap(mRadio.getStations(tracks));
	}
}
