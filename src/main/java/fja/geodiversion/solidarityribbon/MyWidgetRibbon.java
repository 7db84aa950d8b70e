/*
 * Redraws the home-screen ribbon widget. Each update makes a tap open MainActivity, lets
 * SolidarityCalendar change the ribbon first when the calendar is on, then shows the stored
 * drawable_ribbon. The first update only sets "refresh" to "1". Every later update also sends a
 * VOTE to SenderIntentService and, if the ribbon changed and Twitter is logged in, posts a status.
 */
package fja.geodiversion.solidarityribbon;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class MyWidgetRibbon extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {


		boolean ribbonChanged=false ;
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.ribbon);
		Intent configIntent = new Intent(context, MainActivity.class);

		PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, 0);

		remoteViews.setOnClickPendingIntent(R.id.ribbonView, configPendingIntent);


		SharedPreferences prefs=context.getSharedPreferences("solidarityribbonprefs", Context.MODE_PRIVATE) ;
		//Ver si hay que cambiar de lazo
		if (prefs.getBoolean("calendar_active", false)) {
				SolidarityCalendar sr=new SolidarityCalendar(context.getAssets()) ;
				sr.setAct(context); 
				// Runs before drawable_ribbon is read below, so a ribbon switched by the calendar
				// shows in this same update.
				ribbonChanged=sr.updateRibbonByCalendar() ;
		}
		String drawable_ribbon=prefs.getString("drawable_ribbon", "red_ribbon") ; 
		String ribbon_for=prefs.getString("ribbon_for","Cancer") ;
		int resId = context.getResources().getIdentifier(drawable_ribbon, "drawable", context.getPackageName());
		remoteViews.setImageViewResource(R.id.ribbonView, resId) ;

		String refresh = prefs.getString("refresh", "0");
		// While "refresh" is missing or "0", the update only sets it and sends nothing.
		if (refresh.equals("0")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("refresh", "1");
			editor.commit();
		} else {
			Intent intent;
	
			// Launch the service
			intent = new Intent(context, SenderIntentService.class);
			intent.putExtra("CMD", "VOTE");
			// Sends the stored ribbon_color and key, each "0" when missing.
			intent.putExtra("ribbon_color",prefs.getString("ribbon_color", "0"));
			intent.putExtra("key",prefs.getString("key", "0"));
			context.startService(intent);
			if (ribbonChanged && prefs.getBoolean("twitter_logged",false)) {
				ribbon_for=ribbon_for.replace(" ", "_") ;
				String status=context.getResources().getString(R.string.tweet) ;
				status=status.replace("MyChoosenRibbon", ribbon_for).replace("LazoEscogido", ribbon_for);
				UpdateTwitterStatus ut = new UpdateTwitterStatus(context);
				ut.execute(status);
			}
		}
		pushWidgetUpdate(context, remoteViews);
	}

	/**
	 * Applies the same views to every placed instance of this widget, not only the ids passed to
	 * onUpdate.
	 */
	public static void pushWidgetUpdate(Context context,	RemoteViews remoteViews) {
		ComponentName myWidget = new ComponentName(context,	MyWidgetRibbon.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(manager.getAppWidgetIds(myWidget), remoteViews);
	}

}
