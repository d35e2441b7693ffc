package ru.fenledor.record.station;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import ru.fenledor.record.data.RadioItem;

/**
 * Pager over a station's items, creating one SliderFragment per position; the list is held by
 * reference, so it changes with the caller's list.
 */
class SliderAdapter extends FragmentStatePagerAdapter {
    /**
     * List containing all of the items which can be browsed through
     */
    private ArrayList<RadioItem> mRadioItems;

    SliderAdapter(FragmentManager fm, ArrayList<RadioItem> radioItems) {
        super(fm);

        mRadioItems = radioItems;
    }

    @Override
    public Fragment getItem(int position) {
        RadioItem radioItem = mRadioItems.get(position);

        // Creates a new fragment for the current cover
        return SliderFragment.newInstance(radioItem);
    }

    @Override
    public int getCount() {
        return mRadioItems.size();
    }

    /**
     * Takes the playlist id from the first item; an empty list throws IndexOutOfBoundsException.
     */
    long getPlaylistId() {
        return mRadioItems.get(0).getPlaylistId();
    }
}
