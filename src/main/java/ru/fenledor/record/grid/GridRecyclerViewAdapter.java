/*
 * Feeds GridItem cells to a RecyclerView. Each cell is inflated from the layout chosen by the
 * fragment and shows the item title. Its image is either the drawable resource or the image URI
 * loaded through the application's Glide instance. A click asks the UI listener to load the
 * fragment for the item's type and id. The item list is held by reference, not copied.
 */
package ru.fenledor.record.grid;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import java.util.List;

import ru.fenledor.record.App;
import ru.fenledor.record.DarkFragmentInterface;
import ru.fenledor.record.R;

public class GridRecyclerViewAdapter extends RecyclerView.Adapter<GridRecyclerViewAdapter.ViewHolder> {

    private final List<GridItem> mItems;
    private final DarkFragmentInterface.OnUIActionListener mUiActionListener;
    private int mColumns;
    private int mLayout;

    public GridRecyclerViewAdapter(List<GridItem> items,
                                   DarkFragmentInterface.OnUIActionListener uiActionListener,
                                   int columns, int layout) {
        mUiActionListener = uiActionListener;
        // Changes to this shared list appear on screen only after the RecyclerView is notified of
        // them.
        mItems = items;
        mLayout = layout;
        mColumns = columns;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mLayout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.item = mItems.get(position);
        holder.nameTextView.setText(holder.item.getTitle());
        // A zero resource id marks an item whose image comes from its URI.
        if (holder.item.getImageRes() == 0) {
            App.getApplication().getGlide().load(holder.item.getImageUri()).into(holder.coverImageView);
        } else {
            holder.coverImageView.setImageResource(holder.item.getImageRes());
        }
        // The lambda reads holder.item at click time, so a recycled holder reports the item it
        // currently shows.
        holder.mView.setOnClickListener(v -> mUiActionListener.loadFragment(holder.item.getType(), holder.item.getId()));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private final View mView;
        @BindView(R.id.name) TextView nameTextView;
        @BindView(R.id.cover) ImageView coverImageView;
        public GridItem item;


        /**
         * The views are looked up directly, so any layout passed as mLayout must contain R.id.name
         * and R.id.cover.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            nameTextView = view.findViewById(R.id.name);
            coverImageView = view.findViewById(R.id.cover);
        }

    }
}
