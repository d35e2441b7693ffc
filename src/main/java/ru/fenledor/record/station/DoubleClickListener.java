/*
 * Splits clicks into single and double. A click less than 300 ms after the previous one calls
 * onDoubleClick; any other click calls onSingleClick.
 */
package ru.fenledor.record.station;

import android.view.View;

public abstract class DoubleClickListener implements View.OnClickListener {

    private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds

    long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
            onDoubleClick(v);
        } else {
            onSingleClick(v);
        }
        // Set after every click, so at 0, 200 and 400 ms the second and third clicks both count as
        // doubles.
        lastClickTime = clickTime;
    }

    public abstract void onSingleClick(View v);
    public abstract void onDoubleClick(View v);
}
