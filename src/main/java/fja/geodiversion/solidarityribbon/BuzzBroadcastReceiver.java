/*
 * Handles each alarm broadcast, which carries a day code in "cod" and a ribbon code in
 * "ribbon_color". It reads the same preferences file as the buzzing switch. It acts only when
 * buzzing_active is true and a "cod_<code>" entry exists. In that case it vibrates for one second
 * and posts an auto-cancelling notification. The notification's icon and text come from Ribbons
 * lookups by the ribbon code, and tapping it opens MainActivity.
 */
package fja.geodiversion.solidarityribbon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;

/**
 * Buzzes when a calendar day's alarm goes off: vibrates and posts a notification naming the day's
 * cause, while buzzing is on and the day is still ticked.
 */
public class BuzzBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs=context.getSharedPreferences("solidarityribbonprefs", Context.MODE_PRIVATE) ;
		String cod=intent.getStringExtra("cod") ;
		// contains checks only that the key exists, so any stored value counts as ticked. For cod
		// "3" the key is "cod_3".
		if (prefs.getBoolean("buzzing_active", false) && prefs.contains("cod_"+cod)) {
			Vibrator vibrator=(Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE) ;
			vibrator.vibrate(1000) ;

			Ribbons rib=new Ribbons() ;
			String color=intent.getStringExtra("ribbon_color") ;
			// getIdentifier returns 0 when no drawable has the name that DrawableByCod gives.
			int resId=context.getResources().getIdentifier(rib.DrawableByCod(color), "drawable", context.getPackageName()) ;
			PendingIntent pi=PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0) ;
			Notification notification=new Notification.Builder(context)
					.setSmallIcon(resId)
					.setContentTitle(context.getResources().getString(R.string.app_name))
					.setContentText(rib.ForByCod(color))
					.setContentIntent(pi)
					.setAutoCancel(true)
					.build() ;
			NotificationManager nm=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE) ;
			// The day code is also the notification id, so a later buzz for the same day replaces
			// that day's notification instead of adding another.
			nm.notify(Integer.valueOf(cod), notification) ;
		}
	}
}
