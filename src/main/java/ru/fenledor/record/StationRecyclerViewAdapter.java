/*
 * Binds RadioItem rows for the station list: the texts, logo and background, plus exactly one of
 * the play button, pause button or loader, chosen by the item's state. Taps go to the
 * PlaylistManager: play starts the station list at that row's index, while pause and the loader
 * both pause. A row tap plays after a short, cancellable delay and asks the UI listener to open
 * the player. A long press opens a context menu to copy or share the item's text or to open its
 * stream in another app.
 */
package ru.fenledor.record;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.fenledor.record.data.RadioItem;
import ru.fenledor.record.manager.PlaylistManager;

/**
 * {@link RecyclerView.Adapter} that can display a {@link RadioItem} and makes a call to the
 * specified {@link DarkFragmentInterface.OnUIActionListener}.
 */
class StationRecyclerViewAdapter extends RecyclerView.Adapter<StationRecyclerViewAdapter.ViewHolder> {

	/**
	 * Delay in milliseconds before a row tap starts playback; each new tap cancels the one still
	 * pending.
	 */
	private static final int PLAY_DELAY = 500;
	private final DarkFragmentInterface.OnUIActionListener mUiActionListener;
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs the
	 * adapter.
	 */
	private Handler mHandler = new Handler();
	private ArrayList<RadioItem> mStations;

	private PlaylistManager mPlaylistManager;

	StationRecyclerViewAdapter(ArrayList<RadioItem> items,
	                           final DarkFragmentInterface.OnUIActionListener uiActionListener,
	                           final PlaylistManager playlistManager) {
		mStations = items;
		mUiActionListener = uiActionListener;
		mPlaylistManager = playlistManager;
	}


	/**
	 * A non-null list is copied into the existing mStations object; the click lambdas read the
	 * field when they fire, so they use the newest contents.
	 */
	void swap(final List<RadioItem> radios) {
		if (radios != null) {
			mStations.clear();
			mStations.addAll(radios);
		} else {
			mStations = null;
		}

		// No diff is computed, so every visible row is rebound, which also refreshes the position
		// each row's listeners captured.
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_station_dark, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		// The item is kept on the holder so that the context-menu lambdas use whatever item is
		// bound when the menu opens.
		holder.mItem = mStations.get(position);
		holder.mTitleTextView.setText(holder.mItem.getTitle());
		holder.mArtistTextView.setText(holder.mItem.getArtist());

		holder.mSongTextView.setText(holder.mItem.getSong());
		holder.mLogoImageView.setImageResource(holder.mItem.getLogo());

		// Buffering is checked first, so an item that reports both buffering and playing shows
		// only the loader.
		if (holder.mItem.isBuffering()) {
			holder.mPlayImageButton.setVisibility(View.GONE);
			holder.mLoaderProgressBar.setVisibility(View.VISIBLE);
			holder.mPauseImageButton.setVisibility(View.GONE);
		} else if (holder.mItem.isPlaying()) {
			holder.mPlayImageButton.setVisibility(View.GONE);
			holder.mPauseImageButton.setVisibility(View.VISIBLE);
			holder.mLoaderProgressBar.setVisibility(View.GONE);
		} else {
			holder.mPlayImageButton.setVisibility(View.VISIBLE);
			holder.mPauseImageButton.setVisibility(View.GONE);
			holder.mLoaderProgressBar.setVisibility(View.GONE);
		}


		holder.mBackgroundImageView.setImageResource(holder.mItem.getBackgroundResource());


		// position is the row index at bind time; play receives the whole station list together
		// with that index.
		holder.mPlayImageButton.setOnClickListener((v) ->
				mPlaylistManager.play(mStations, position, 0, false));

		holder.mPauseImageButton.setOnClickListener((v) ->
				mPlaylistManager.invokePause());

		// Tapping the loader pauses too, which lets a stuck buffering state be stopped.
		holder.mLoaderProgressBar.setOnClickListener((v) ->
				mPlaylistManager.invokePause());

		// The menu is rebuilt on each long press; each item listener returns false, so the click
		// is not marked as consumed here.
		holder.mView.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
			menu.add(Menu.NONE, MENU_COPY, Menu.NONE, R.string.context_copy)
					.setOnMenuItemClickListener((item) -> {

						// The item's toString() text is what gets copied and shared.
						App.copy(holder.mItem.toString());

						return false;
					});
			menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.share_track)
					.setOnMenuItemClickListener((item) -> {

						App.share(holder.mItem.toString());

						return false;
					});

			menu.add(Menu.NONE, MENU_PLAYER, Menu.NONE, R.string.play_in_player)
					.setOnMenuItemClickListener((item) -> {
						try {
							final Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(holder.mItem.getMediaUrl()), "audio/*");
							// Without an app that handles audio URLs, startActivity throws
							// ActivityNotFoundException, and the menu then does nothing.
							v.getContext()
									.startActivity(intent);
						} catch (final ActivityNotFoundException ignored) {
						}
						return false;
					});


		});

		holder.mView.setOnClickListener((v) -> {

			// Clearing every pending callback first means fast taps play only the last row: with
			// taps on rows 2 and 5 200 ms apart, only row 5 starts, 500 ms after its tap. The
			// player screen opens at once, before playback.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(() -> mPlaylistManager.play(mStations, position, 0, false), PLAY_DELAY);

			mUiActionListener.onUIAction(NavActivity.UI_COMMANDS.OPEN_PLAYER);
		});


	}

	@Override
	public boolean onFailedToRecycleView(final ViewHolder holder) {
		// Returning true asks RecyclerView to recycle the holder even when transient state, such
		// as a running animation, blocked it.
		return true;
	}

	@Override
	public int getItemCount() {
		return mStations.size();
	}

	/**
	 * The artist text is shown in the view with id title, and the station title in the view with
	 * id radio.
	 */
	class ViewHolder extends RecyclerView.ViewHolder {
		final View mView;
		final TextView mSongTextView;
		final TextView mArtistTextView;
		final TextView mTitleTextView;
		final ImageView mLogoImageView;
		final ImageView mBackgroundImageView;
		final ImageButton mPlayImageButton;
		final ImageButton mPauseImageButton;
		final ProgressBar mLoaderProgressBar;
		RadioItem mItem;


		ViewHolder(final View view) {
			super(view);
			mView = view;
			mSongTextView = view.findViewById(R.id.song);
			mArtistTextView = view.findViewById(R.id.title);
			mTitleTextView = view.findViewById(R.id.radio);
			mLogoImageView = view.findViewById(R.id.icon);
			mBackgroundImageView = view.findViewById(R.id.bg);
			mPlayImageButton = view.findViewById(R.id.play);
			mPauseImageButton = view.findViewById(R.id.pause);
			mLoaderProgressBar = view.findViewById(R.id.loader);
		}


	}

	/**
	 * Item ids for the three context-menu entries added in onBindViewHolder.
	 */
	private static final int MENU_COPY = 674;
	private static final int MENU_SHARE = 368;
	private static final int MENU_PLAYER = 408;
}
