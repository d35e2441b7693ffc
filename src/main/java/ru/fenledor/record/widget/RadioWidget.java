package ru.fenledor.record.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.devbrackets.android.playlistcore.service.PlaylistServiceCore;

import ru.fenledor.record.App;
import ru.fenledor.record.NavActivity;
import ru.fenledor.record.R;
import ru.fenledor.record.data.RadioItem;
import ru.fenledor.record.manager.PlaylistManager;

/**
 * Home-screen widget with the current item and its play state; MediaService sends actionUp on
 * every change. A tap opens NavActivity.
 */
public class RadioWidget extends AppWidgetProvider {
    public static final String actionUp = "ru.fenledor.record.widget.UPDATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (actionUp.equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, RadioWidget.class)));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        PlaylistManager playlistManager = App.getApplication().getPlaylistManager();
        RadioItem item = playlistManager.getCurrentItem();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        if (item != null) {
            views.setTextViewText(R.id.title, item.getTitle());
            views.setTextViewText(R.id.artist, item.getArtist());
            views.setTextViewText(R.id.song, item.getSong());
            views.setImageViewResource(R.id.icon, item.getLogo());
        }
        boolean playing = playlistManager.getCurrentPlaybackState() == PlaylistServiceCore.PlaybackState.PLAYING;
        views.setImageViewResource(R.id.state, playing ? R.drawable.ic_pause : R.drawable.ic_play_arrow);
        Intent open = new Intent(context, NavActivity.class);
        views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
