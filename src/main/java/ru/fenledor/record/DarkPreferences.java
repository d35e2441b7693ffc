package ru.fenledor.record;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;

public class DarkPreferences extends PreferenceFragmentCompat implements DarkFragmentInterface {

    public OnChangeTitle mLoadingSuccess;        // listener of activity
    public OnFileActionListener fActionListener;
    public OnUIActionListener   uiActionListener;
    public OnAnalyticsAction aActionListener;

    @Override public void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey) {

    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // The attaching context must implement every listener interface, or these casts throw
        // ClassCastException.
        mLoadingSuccess = (OnChangeTitle)context;
        fActionListener = (OnFileActionListener)context;
        uiActionListener = (OnUIActionListener)context;
        aActionListener = (OnAnalyticsAction)context;
    }

    @Override public void onDetach() {
        super.onDetach();
        // Clearing the listeners on detach stops setTitle from reaching a detached activity.
        mLoadingSuccess = null;
        fActionListener = null;
        uiActionListener = null;
        aActionListener = null;
    }

    public void setTitle(String string) {
        if (mLoadingSuccess != null) {
            mLoadingSuccess.onChangeTitle(string);
        }
    }

}
