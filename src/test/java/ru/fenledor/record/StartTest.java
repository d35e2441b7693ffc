/*
 * Checks the first screen after launch. The station list has one row per name in the radio array,
 * each with its logo and a background taken from the bg array. The title is the radios string, and
 * the mini player already shows the first station.
 */
package ru.fenledor.record;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class StartTest extends AppTest {

    @Test
    public void launcherListsEveryStationWithLogoAndBackgroundAndShowsTheMiniPlayer() {
        NavActivity activity = launch();

        List<String> names = Arrays.asList(activity.getResources().getStringArray(R.array.radio));
        TypedArray backgrounds = activity.getResources().obtainTypedArray(R.array.bg);
        RecyclerView list = activity.findViewById(R.id.content).findViewById(R.id.list);
        assertEquals(names.size(), list.getChildCount());
        // Logos in row order; the fourth row reuses the rr logo.
        int[] logos = {R.drawable.ic_rr, R.drawable.ic_chill, R.drawable.ic_rock, R.drawable.ic_rr};
        for (int i = 0; i < names.size(); i++) {
            android.view.View row = list.getChildAt(i);
            assertEquals(names.get(i), ((TextView) row.findViewById(R.id.radio)).getText().toString());
            assertEquals(logos[i], shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
            // Backgrounds repeat once the rows outnumber them: with i modulo the array length, a
            // three-entry array would give row 3 entry 0.
            assertEquals(backgrounds.getResourceId(i % backgrounds.length(), 0),
                    shadowOf(((ImageView) row.findViewById(R.id.bg)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(activity.getString(R.string.radios), activity.getTitle().toString());
        TextView miniTitle = activity.findViewById(R.id.player_mini).findViewById(R.id.title);
        assertEquals(names.get(0), miniTitle.getText().toString());
    }
}
