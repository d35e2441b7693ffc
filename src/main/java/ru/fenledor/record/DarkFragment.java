/*
 * Base fragment that casts its host context to four DarkFragmentInterface listeners in onAttach
 * and clears them in onDetach. The host activity must implement all four, otherwise the cast
 * throws ClassCastException. The shared playlist and Radio come from the App instance.
 */
package ru.fenledor.record;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.fenledor.record.data.Radio;
import ru.fenledor.record.manager.PlaylistManager;

public abstract class DarkFragment extends Fragment implements DarkFragmentInterface {

    public PlaylistManager mPlaylistManager;      // Общий список воспроизведения для всех станций

    public DarkFragmentInterface.OnChangeTitle mChangeTitleListener;        // listener of activity
    public DarkFragmentInterface.OnFileActionListener mFileActionListener;
    public DarkFragmentInterface.OnUIActionListener   mUiActionListener;
    public OnAnalyticsAction mAnalyticsListener;

    protected Radio mRadio;

    @Override public void onCreate(Bundle savedInstanceState) {
        // Taken from the App instance before super.onCreate, so it is already set once the
        // superclass call returns.
        mPlaylistManager = App.getApplication().getPlaylistManager();

        super.onCreate(savedInstanceState);

    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // Each cast fails at once if the host lacks that interface.
        mChangeTitleListener = (DarkFragmentInterface.OnChangeTitle)context;
        mFileActionListener = (DarkFragmentInterface.OnFileActionListener)context;
        mUiActionListener = (DarkFragmentInterface.OnUIActionListener)context;
        mAnalyticsListener   = (OnAnalyticsAction)context;

        // Radio is fetched on attach, which comes before onCreate.
        mRadio = App.getApplication().getRadio();
    }

    @Override public void onDetach() {
        super.onDetach();
        mChangeTitleListener = null;
        mFileActionListener = null;
        mUiActionListener = null;
        mAnalyticsListener = null;
    }


    /**
     * Does nothing while detached, since onDetach sets the listener to null.
     */
    public void setTitle(String string) { if (mChangeTitleListener != null) mChangeTitleListener.onChangeTitle(string); }


}
