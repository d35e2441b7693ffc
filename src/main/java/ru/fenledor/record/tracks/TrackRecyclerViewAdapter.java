/*
 * Turns a list of RadioItem tracks into RecyclerView rows showing artist, song, a counter, a
 * playing or buffering equalizer, an optional cover, a downloaded mark and a long-press context
 * menu. Taps on a row or its play button pass the whole list and the row's current adapter
 * position to PlaylistManager. Remove and download go to OnFileActionListener, and favorites go
 * through App's database helper. swap replaces the list and redraws every row, while remove drops
 * a single row. A layout set through setLayout is used only for holders created after the call.
 */
package ru.fenledor.record.tracks;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.util.ArrayList;
import java.util.List;

import ru.fenledor.record.App;
import ru.fenledor.record.DarkFragmentInterface;
import ru.fenledor.record.R;
import ru.fenledor.record.data.RadioItem;
import ru.fenledor.record.manager.PlaylistManager;

class TrackRecyclerViewAdapter extends RecyclerView.Adapter<TrackRecyclerViewAdapter.ViewHolder> {

    /**
     * Ids for the context menu entries below; each only has to differ from the others.
     */
    private static final int MENU_COPY = 674;
    private static final int MENU_DOWNLOAD = 995;
    private static final int MENU_FAVORITES = 408;
    private static final int MENU_REMOVE = 436;
    private static final int MENU_SHARE = 368;
    private static final int PLAY_DELAY = 500;

    private final DarkFragmentInterface.OnUIActionListener mUiActionListener;
    private final DarkFragmentInterface.OnFileActionListener mFileActionListener;
    /**
     * Inflated in onCreateViewHolder, so changing it leaves holders that already exist on the old
     * layout.
     */
    private int mLayout = R.layout.item_track;
    private PlaylistManager mPlaylistManager;
    private boolean mShowCovers = true;
    private List<RadioItem> mItems;

    private Handler mHandler = new Handler();

    TrackRecyclerViewAdapter(List<RadioItem> items, PlaylistManager playlistManager,
                             DarkFragmentInterface.OnFileActionListener listener,
                             DarkFragmentInterface.OnUIActionListener uiActionListener) {
        // The caller's list is kept as given, so remove() changes that same list until swap()
        // installs a copy.
        mItems = items;
        mPlaylistManager = playlistManager;
        mFileActionListener = listener;
        mUiActionListener = uiActionListener;
    }

    public void setLayout(int layout) {
        mLayout = layout;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(mLayout, parent, false);
        return new ViewHolder(view);
    }

    void swap(List<RadioItem> items) {
        // Copying keeps later remove() calls from changing the list the caller passed in.
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /**
     * Removes only the first item whose id matches and animates just that row; with ids [5, 7, 9],
     * removing id 7 deletes index 1 and calls notifyItemRemoved(1); if no id matches, nothing
     * changes.
     */
    public void remove(RadioItem item) {
        int position = 0;
        for (RadioItem i : mItems) {
            if (item.getId() == i.getId()) {
                mItems.remove(position);
                notifyItemRemoved(position);
                // Leaving the loop right after the removal stops the for-each iterator from
                // running on the list it just changed.
                break;
            }
            position++;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The click listeners below read the adapter position when clicked, so a row that moved
        // after a removal still plays its own item.
        final int currentPosition = holder.getAdapterPosition();
        holder.radioItem = mItems.get(currentPosition);

        holder.titleTextView.setText(holder.radioItem.getArtist());
        holder.songTextView.setText(holder.radioItem.getSong());
        holder.timeTextView.setText(holder.radioItem.getCounter());

        // Holders are reused, so each branch sets the counter and the equalizer explicitly; a
        // playing item gets moving bars, a buffering item shows still bars, and any other item
        // shows the counter instead.
        if (holder.radioItem.isPlaying()) {
            holder.timeTextView.setVisibility(View.GONE);
            holder.equalizerView.animateBars();
            holder.equalizerView.setVisibility(View.VISIBLE);
        } else if (holder.radioItem.isBuffering()) {
            holder.timeTextView.setVisibility(View.GONE);
            holder.equalizerView.setVisibility(View.VISIBLE);
            holder.equalizerView.stopBars();
        } else {
            holder.timeTextView.setVisibility(View.VISIBLE);
            holder.equalizerView.setVisibility(View.GONE);
            holder.equalizerView.stopBars();
        }

        // Tapping the equalizer toggles pause and play of the current playback rather than
        // starting this row.
        holder.equalizerView.setOnClickListener(view -> mPlaylistManager.invokePausePlay());

        // Cover image
        if (holder.coverImageView != null && mShowCovers) {
            App.getApplication().getGlide().load(holder.radioItem.getThumbnailUrl())
                    .dontAnimate()
                    .into(holder.coverImageView);
        } else if (holder.coverImageView != null) {
            holder.coverImageView.setVisibility(View.GONE);
        }

        // Downloaded indicator image
        if (holder.downloadedIndicator != null) {
            if (holder.radioItem.hasLocalCopy()) {
                holder.downloadedIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.downloadedIndicator.setVisibility(View.GONE);
            }
        }

        if (holder.playButton != null) {
            // The whole list is passed so playback can go on past this row; the position is read
            // on click, not at bind time.
            holder.playButton.setOnClickListener(view -> mPlaylistManager.play(mItems, holder.getAdapterPosition(), 0, false));
            // The button is shown only for an item that has a track and is not already playing.
            if (!holder.radioItem.isPlaying() && holder.radioItem.hasTrack()) {
                holder.playButton.setVisibility(View.VISIBLE);
            } else
                holder.playButton.setVisibility(View.GONE);

        }

        holder.mView.setOnClickListener(v -> {
            // The same condition as the play button, so tapping the row that is playing does not
            // restart it.
            if (holder.radioItem.hasTrack() && !holder.radioItem.isPlaying()) {
                mPlaylistManager.play(mItems, holder.getAdapterPosition(), 0, false);
            }
        });

        // The menu is rebuilt on each long press, so its entries follow the item's state at that
        // moment.
        holder.mView.setOnCreateContextMenuListener((contextMenu, view, contextMenuInfo) -> {
            MenuItem copyMenuItem = contextMenu.add(Menu.NONE, MENU_COPY, Menu.NONE, R.string.context_copy);
            copyMenuItem.setOnMenuItemClickListener(menuItem -> {
                App.copy(holder.radioItem.toString());
                // Returning false leaves the click unconsumed, so normal menu handling still runs
                // after it.
                return false;
            });

            MenuItem shareMenuItem = contextMenu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.share_track);
            shareMenuItem.setOnMenuItemClickListener(menuItem -> {
                App.share(holder.radioItem.toString());
                return false;
            });

            // Remove appears only with a local copy and download only without one, so a menu never
            // holds both.
            if (holder.radioItem.hasLocalCopy()) {
                MenuItem delMenuItem = contextMenu.add(Menu.NONE, MENU_REMOVE, Menu.NONE, R.string.remove);
                delMenuItem.setOnMenuItemClickListener(menuItem -> {
                    mFileActionListener.remove(holder.radioItem);
                    return false;
                });
            }

            // Download also needs a media URL, so an item without one gets neither entry.
            if (holder.radioItem.getMediaUrl() != null &&  !holder.radioItem.hasLocalCopy()) {
                MenuItem downloadMenuItem = contextMenu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, R.string.download);
                downloadMenuItem.setOnMenuItemClickListener(menuItem -> {
                    mFileActionListener.download(holder.radioItem);
                    return false;
                });
            }

            MenuItem favoritesMenuItem = contextMenu.add(Menu.NONE, MENU_FAVORITES, Menu.NONE, R.string.add_to_favorites).setCheckable(true);
            // The check mark is read from the database each time the menu opens.
            favoritesMenuItem.setChecked(App.getDbHelper().isFavorites(holder.radioItem));
            favoritesMenuItem.setOnMenuItemClickListener(menuItem -> {
                // The handler reads the check state shown when the menu opened, so a checked entry
                // removes the favorite and an unchecked one adds it.
                if (menuItem.isChecked()) {
                    App.getDbHelper().removeFavorite(holder.radioItem);
                } else {
                    App.getDbHelper().addFavorite(holder.radioItem);
                }
                return false;
            });
        });
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it bypass the notify
     * calls.
     */
    public List<RadioItem> getItems() {
        return mItems;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    void setShowImage(boolean showImage) {
        mShowCovers = showImage;
    }

    /**
     * findViewById returns null for ids a layout lacks, which is why the cover, indicator and play
     * button are checked for null during binding; radioItem is set again on every bind, so the
     * listeners act on the item bound at the time of the click.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView titleTextView;
        final TextView songTextView;
        final TextView timeTextView;
        final ImageView coverImageView;
        final ImageView downloadedIndicator;
        final EqualizerView equalizerView;
        final ImageButton playButton;
        public RadioItem radioItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            timeTextView = view.findViewById(R.id.time);
            titleTextView = view.findViewById(R.id.artist);
            songTextView = view.findViewById(R.id.song);
            equalizerView = view.findViewById(R.id.equalizer);
            downloadedIndicator = view.findViewById(R.id.download_indicator);
            coverImageView = view.findViewById(R.id.cover);
            playButton = view.findViewById(R.id.playButton);
        }
    }
}
