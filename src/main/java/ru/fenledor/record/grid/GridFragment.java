/*
 * Shows a titled list of GridItem cells in a RecyclerView. It uses a single column or a grid with
 * dividers, depending on the columns integer resource. Items come either from the arguments of
 * newInstance or later through init, and the loader view stays visible until they arrive. onCreate
 * reads the arguments, and onCreateView builds the list if items are already known.
 * onSaveInstanceState and onActivityCreated carry items, title and item layout across recreation,
 * and cell clicks go to the listener inherited from DarkFragment.
 */
package ru.fenledor.record.grid;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import ru.fenledor.record.DarkFragment;
import ru.fenledor.record.R;

public class GridFragment extends DarkFragment {

    /**
     * These keys are shared by the arguments bundle and the saved state bundle.
     */
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_ITEMS = "ARG_ITEMS";
    private static final String ARG_LAYOUT= "ARG_LAYOUT";

    @BindView(R.id.list) RecyclerView recyclerView;
    @BindView(R.id.loader) View mLoader;
    @BindView(R.id.empty) View mEmpty;

    private Context mContext;
    private String mTitle;
    private ArrayList<GridItem> mItems;
    private int mColumnCount = 2;
    /**
     * This is the item layout the adapter inflates for each cell; setLayout only takes effect if
     * it is called before init builds the adapter.
     */
    private int mLayout = R.layout.item_grid;

    /**
     * The list is copied into an ArrayList because the bundle stores parcelable lists only in that
     * form.
     */
    public static GridFragment newInstance(List<GridItem> items, String title) {

        GridFragment fragment = new GridFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putParcelableArrayList(ARG_ITEMS, new ArrayList<>(items));
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * The fragment gets no items, so it shows the loader until a later init call supplies them.
     */
    public static GridFragment newInstance(String title) {

        GridFragment fragment = new GridFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public GridFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mItems check keeps items already handed over through init from being replaced by the
        // arguments.
        if (getArguments() != null && mItems == null) {
            mTitle = getArguments().getString(ARG_TITLE);
            mItems = getArguments().getParcelableArrayList(ARG_ITEMS);
        }
    }

    public void setLayout(int layout) {
        mLayout = layout;
    }

    /**
     * The bound views are used without a null check, so this may only run after onCreateView.
     */
    public void showLoader() {
        mEmpty.setVisibility(View.GONE);
        mLoader.setVisibility(View.VISIBLE);
    }

    /**
     * The null check lets init call this before the view has been created.
     */
    public void hideLoader() {
        if (mLoader != null) {
            mLoader.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ButterKnife.bind(this, view);
        mContext = view.getContext();
        mColumnCount = getResources().getInteger(R.integer.columns);

        if (mItems == null) {
            showLoader();
            setTitle(mTitle);
        } else {
            init(mItems, mTitle);
        }
        return view;
    }

    /**
     * Stores the items and title, then builds the list only if the view is already bound;
     * otherwise onCreateView later finds mItems set and calls this again.
     */
    public void init(ArrayList<GridItem> items, String title) {
        this.mItems = items;
        mTitle = title;
        hideLoader();
        setTitle(title);
        if (recyclerView != null) {
            GridRecyclerViewAdapter adapter = new GridRecyclerViewAdapter(mItems, mUiActionListener, mColumnCount, mLayout);
            // A columns value of 1 gives a plain vertical list without dividers; a value of 3
            // gives a three-span GridLayoutManager with dividers in both directions.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
            } else {
                recyclerView.addItemDecoration(new SimpleDividerItemDecoration(mContext, LinearLayoutManager.VERTICAL));
                recyclerView.addItemDecoration(new SimpleDividerItemDecoration(mContext, LinearLayoutManager.HORIZONTAL));
                recyclerView.setLayoutManager(new GridLayoutManager(mContext, mColumnCount));
            }
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_TITLE, mTitle);
        outState.putParcelableArrayList(ARG_ITEMS, mItems);
        outState.putInt(ARG_LAYOUT, mLayout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On recreation the list is built from the saved state, unless onCreateView has already
        // built it from the arguments; saved state without items keeps the loader.
        if (savedInstanceState != null && recyclerView.getAdapter() == null) {
            mItems = savedInstanceState.getParcelableArrayList(ARG_ITEMS);
            mTitle = savedInstanceState.getString(ARG_TITLE);
            // The layout is restored before init, so the adapter inflates the saved item layout
            // rather than the default one.
            mLayout = savedInstanceState.getInt(ARG_LAYOUT);
            if (mItems != null) {
                init(mItems, mTitle);
            }
        }
    }

}
