/*
 * Preference fragment that uses the same listener pattern as DarkFragment. On attach it casts the
 * host to all four DarkFragmentInterface listeners, and on detach it clears them.
 * onCreatePreferencesFix adds no preferences here.
 */
package ru.fenledor.record;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;

public class DarkPreferences extends PreferenceFragmentCompat implements DarkFragmentInterface {

    public OnChangeTitle mChangeTitleListener;        // listener of activity
    public OnFileActionListener mFileActionListener;
    public OnUIActionListener   mUiActionListener;
    public OnAnalyticsAction mAnalyticsListener;

    @Override public void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey) {

    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement every listener interface, or the cast throws ClassCastException.
        mChangeTitleListener = (OnChangeTitle)context;
        mFileActionListener = (OnFileActionListener)context;
        mUiActionListener = (OnUIActionListener)context;
        mAnalyticsListener = (OnAnalyticsAction)context;
    }

    @Override public void onDetach() {
        super.onDetach();
        mChangeTitleListener = null;
        mFileActionListener = null;
        mUiActionListener = null;
        mAnalyticsListener = null;
    }

    public void setTitle(String string) {
        // The null check skips the title change when the fragment is not attached.
        if (mChangeTitleListener != null) {
            mChangeTitleListener.onChangeTitle(string);
        }
    }

}
