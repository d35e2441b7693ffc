package ru.fenledor.record.station;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.fenledor.record.App;
import ru.fenledor.record.R;
import ru.fenledor.record.data.RadioItem;

/**
 * One cover page of the full player's pager.
 */
public class SliderFragment extends Fragment {
    private static final String ARG_ITEM = "item";

    public static SliderFragment newInstance(RadioItem radioItem) {
        SliderFragment fragment = new SliderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ITEM, radioItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slider, container, false);
        RadioItem radioItem = getArguments().getParcelable(ARG_ITEM);
        App.getApplication().getGlide().load(radioItem.getArtworkUrl()).into((ImageView) view.findViewById(R.id.cover));
        return view;
    }
}
