/*
 * Home-screen widget that only opens the app: on each update it inflates the
 * cake_live_wallpaper_widget layout, makes a tap on its image start LaunchActivity, and applies
 * those views to every widget id it receives.
 */
package bramevia.crazy_photo_editor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import bramevia.crazy_photo_editor.homepage.LaunchActivity;

public class Face_changer_live_wallpaperwidget extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// get the layout for the App Widget and attach an on-click listener
		// to the image
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.cake_live_wallpaper_widget);

		
				// Uses request code 0 and no flags, so all widget instances share the same
				// PendingIntent.
				views.setOnClickPendingIntent(R.id.image, 
						     PendingIntent.getActivity(context, 0,
						       new Intent(context,LaunchActivity.class), 0));

				appWidgetManager.updateAppWidget(appWidgetIds, views);

	}

}
