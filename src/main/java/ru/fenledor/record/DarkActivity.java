/*
 * Base activity that, on creation, takes the shared PlaylistManager and Radio from the App
 * instance and applies the theme stored in Settings. It is abstract and declares OnAnalyticsAction
 * without implementing it, so subclasses must supply setTitle and both analytics methods.
 */
package ru.fenledor.record;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.fenledor.record.data.Radio;
import ru.fenledor.record.helper.ThemeUtil;
import ru.fenledor.record.manager.PlaylistManager;
import ru.fenledor.record.settings.Settings;

public abstract class DarkActivity extends AppCompatActivity implements DarkFragmentInterface.OnAnalyticsAction {

    /**
     * Request code compared in onRequestPermissionsResult.
     */
    protected static final int REQUEST_RECORD = 1;

    protected App mApplication;
    protected PlaylistManager mPlaylistManager; // Общий список воспроизведения для всех станций

    protected Radio mRadio;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs App.onCreate to have run already, or getApplication returns null.
        mApplication = App.getApplication();
        mPlaylistManager = mApplication.getPlaylistManager();
        mRadio = mApplication.getRadio();

        // The stored theme is handed to ThemeUtil first, then applied to this activity.
        ThemeUtil.setTheme(Settings.getTheme());
        ThemeUtil.onActivityCreateSetTheme(this);

    }


    /**
     * Результат запроса разрешения на запись файлов (пока не обрабатывается).
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RECORD: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                }
                return;
            }
        }
    }

    abstract void setTitle(String string);

}
