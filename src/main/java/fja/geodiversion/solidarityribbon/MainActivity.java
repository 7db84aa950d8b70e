/*
 * Drives the app's home screen. On each resume it reloads flags and the chosen ribbon from the
 * "solidarityribbonprefs" preferences and sets the status light and ribbon image. When buzzing and
 * the calendar are both on, it finds the next selected calendar date and runs a once-a-second
 * countdown to it on a Handler, which onPause clears. The button handlers open the other screens,
 * some only once "is_registered" is other than "0". readCalendar tests the same "cod_" keys that
 * ManageCalendarActivity writes, so the countdown follows the dates chosen there.
 */
package fja.geodiversion.solidarityribbon;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Copies of the stored flags, refreshed in onResume; viewNextBuzzing and the countdown
	 * Runnable read these copies, not the preferences.
	 */
	boolean buzzing_active=false ;
	boolean calendar_active=false ;
	SharedPreferences prefs ;
	/**
	 * Null until a resume finds a date, which is why onPause checks it before clearing callbacks.
	 */
	Handler handler ;
	TextView tvcountdown ;
	/**
	 * Epoch milliseconds of the next buzz, set by readCalendar and read by the countdown Runnable;
	 * 0 when no selected date was found.
	 */
	long nextTimeBuzzing ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		prefs=getSharedPreferences("solidarityribbonprefs", Context.MODE_PRIVATE);

		//Crear y configurar el objeto AdView o bannerAd
		AdView bannerAd = new AdView(this);
		bannerAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		bannerAd.setAdSize(AdSize.BANNER);

		//Construir y analizar el objeto AdRequest llamando al método constructor build().
		AdRequest ar = new AdRequest.Builder().build();

		//Cargar el banner con el objeto loadAd(AdRequest) del objeto AdView.
		bannerAd.loadAd(ar);

		// The banner is added in code to the controls6 layout after its ad request has been
		// started.
		LinearLayout layout = (LinearLayout) findViewById(R.id.controls6);
		LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(bannerAd, adParams);		//Mostramos ahora el banner incrustado en el layout.

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read here rather than in onCreate so that changes made on other screens show when the
		// user comes back.
		buzzing_active=prefs.getBoolean("buzzing_active", false) ;
		calendar_active=prefs.getBoolean("calendar_active", false) ;
		ImageView img=(ImageView) findViewById(R.id.on_off_light) ;
		int resId ;
		if (calendar_active) {
		    resId = getResources().getIdentifier("green_light", "drawable", getPackageName());
			img.setImageResource(resId);
		}
		else {
			resId= getResources().getIdentifier("gray_light", "drawable", getPackageName());		
			img.setImageResource(resId);
		}
		boolean twitter_logged=prefs.getBoolean("twitter_logged",false) ;
		img=(ImageView) findViewById(R.id.tweet_ribbon) ;
		TextView tv=(TextView) findViewById(R.id.tw_legend) ;
		if (twitter_logged) {
			tv.setVisibility(View.GONE) ;
			// Falls back to red_ribbon when no ribbon has been chosen yet; the name is looked up
			// as a drawable resource at run time.
			String dr=prefs.getString("drawable_ribbon",null) ;
			if (dr==null) dr="red_ribbon" ;
            resId = getResources().getIdentifier(dr, "drawable", getPackageName());
			img.setImageResource(resId);
			img.setVisibility(View.VISIBLE) ;

		}
		else {
			tv.setVisibility(View.VISIBLE);
			img.setVisibility(View.GONE) ;
		}
		

		tvcountdown = (TextView) findViewById(R.id.time_to_buzz_text);
		tvcountdown.setText(getResources().getString(R.string.no_next_buzz));

		if (buzzing_active && calendar_active) {
			// A result of 0 means no selected date or an unreadable calendar, and the text stays
			// at no_next_buzz.
			long ntb=readCalendar() ;
			if (ntb > 0) {
				// A new Handler and Runnable are made on each resume that finds a date; onPause
				// removes the earlier ones.
				handler = new Handler();
				Runnable cronometro = new Runnable() {
					public void run() {
						// Recomputed on each tick from the wall clock, so a late tick still shows
						// the right remaining time.
						long t_gap = nextTimeBuzzing - System.currentTimeMillis();
						if (t_gap > 0) {
							// Splits the gap with integer division: for 3,725,000 ms, h is 1,
							// leaving 125,000; m is 2, leaving 5,000; s is 5, giving "1h 2m 5s".
							long h = Math.round(t_gap/(60 * 60 * 1000));
							t_gap=t_gap-(60 * 60 * 1000 * h) ;
							long m = Math.round(t_gap/(60 * 1000));
							t_gap=t_gap-(60 * 1000 * m);
							long s=Math.round(t_gap/1000);
							String cdown = h + "h " + m + "m " + s + "s";
							tvcountdown.setText(cdown);
							// Reposts itself one second later while both flags hold; once the gap
							// reaches zero or less, no tick is posted and no_next_buzz is shown.
							if (buzzing_active && calendar_active)
								handler.postDelayed(this, 1000) ;
							else tvcountdown.setText(getResources().getString(R.string.no_next_buzz));
						} else {
							tvcountdown.setText(getResources().getString(R.string.no_next_buzz));
						}
					}
				};
				// Delay 0 draws the first value at once instead of after a second.
				handler.postDelayed(cronometro, 0);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears every pending tick so the Runnable stops updating the view while the screen is
		// hidden.
		if (handler != null) handler.removeCallbacksAndMessages(null);
	}

	public void share(View vw) {
		String ribbon_drawable=prefs.getString("drawable_ribbon", "red_ribbon")  ;
		String ribbon_for=prefs.getString("ribbon_for", null) ;
		// Nothing is shared until a cause has been stored under ribbon_for.
		if (ribbon_for != null) {
			 Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			 sharingIntent.setType("text/plain");
			 String shareBody=getResources().getString(R.string.tweet2) ;
			 // Spaces become underscores, so "Breast Cancer" becomes "Breast_Cancer", and every
			 // "?" in the tweet2 text is replaced by that value.
			 ribbon_for=ribbon_for.replace(" ", "_") ;
			 shareBody=shareBody.replace("?",ribbon_for) ;
			 // The ribbon's drawable, which other apps can open through its android.resource URI.
			 Uri uri = Uri.parse("android.resource://"+getPackageName()+"/drawable/"+ribbon_drawable);
			 sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ribbon_for);
			 sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			 sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri) ;
			 startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));

		}
	}


	public void loginTwitter(View v) {
		// A user who is already logged in gets a notice, but the login screen still opens.
		boolean twitter_logged = prefs.getBoolean("twitter_logged", false);
		if (twitter_logged) Toast.makeText(this, getResources().getString(R.string.already_twitter_logged), Toast.LENGTH_SHORT).show();
		// Launch Login Twitter Screen
		Intent i = new Intent(getApplicationContext(), LogTwitterActivity.class);
		startActivity(i);
	}
	public void viewSelectRibbons(View v) {
		Intent i = new Intent(getApplicationContext(), SelectRibbonsActivity.class);
		startActivity(i);
	}

	public void viewSolidarityCalendar(View v) {
		Intent i = new Intent(getApplicationContext(), ManageCalendarActivity.class);
		startActivity(i);
	}


	public void viewWorldSolidarityCause(View v) {
		Intent i = new Intent(getApplicationContext(), WorldSolidarityCauseStateActivity.class);
		startActivity(i);
	}

	public void viewWorldSolidarityCountry(View v) {
		Intent i = new Intent(getApplicationContext(), WorldSolidarityCountryStateActivity.class);
		startActivity(i);
	}
	public void viewPersonalsRibbons(View v) {
		// A stored "0", or no value at all, keeps the screen closed and shows you_must_select.
		String is_registered = prefs.getString("is_registered", "0") ; 
	    if (is_registered.equals("0")) Toast.makeText(this, getResources().getString(R.string.you_must_select), Toast.LENGTH_LONG).show();
	    else {
		Intent i = new Intent(getApplicationContext(), ViewAndVotePersonalRibbonsActivity.class);
		startActivity(i);
	    }
	}
	public void viewRibbonToGallery(View v) {
		Intent i = new Intent(getApplicationContext(), RibbonsToGalleryActivity.class);
		startActivity(i);
	}	
	public void activateBuzzing(View v) {
		String is_registered = prefs.getString("is_registered", "0") ; 
	    if (is_registered.equals("0")) Toast.makeText(this, getResources().getString(R.string.you_must_select), Toast.LENGTH_LONG).show();
	    else {

		Intent i = new Intent(getApplicationContext(), ActivateBuzzingActivity.class);
		startActivity(i);
	    }

	}

	public void viewNextBuzzing(View v) {
		// Uses the flags as read on the last resume; the extra makes ManageCalendarActivity mark
		// the next selected date.
		if (buzzing_active && calendar_active) {
			Intent i = new Intent(getApplicationContext(), ManageCalendarActivity.class);
			i.putExtra("from_countdown", true) ;
			startActivity(i);
		} else
			Toast.makeText(this, getResources().getString(R.string.activate_buzzing), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onBackPressed() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		ComponentName thisWidget = new ComponentName(getApplicationContext(), MyWidgetRibbon.class);
		// When no widget instance is placed, the user gets a reminder before the normal back
		// handling runs.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		if (allWidgetIds.length == 0) Toast.makeText(this, getResources().getString(R.string.remenber_widget), Toast.LENGTH_SHORT).show() ; 
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	// Read and format calendar
	 private long readCalendar() {
		 SolidarityCalendar sr=new SolidarityCalendar(getAssets()) ;
		 // Scans the entries in file order. Among dates whose "cod_" key is stored, it keeps the
		 // first one at 13:00 this year that is at or after now. If a selected date has already
		 // passed, the first such date is taken for next year until an upcoming one replaces it.
		 nextTimeBuzzing=0;
		 try {
			String calendar=sr.getJSONCalendarFile()  ;
			boolean selected_date=false ;
			boolean first_selected=false ;
			JSONArray jo=new JSONArray(calendar);
			for (int d=0; d<jo.length(); d++) {
				JSONObject dayjson = jo.getJSONObject(d);
				String cod = dayjson.getString("cod");
				String dt = dayjson.getString("date");				
				// The date string is day, underscore, month, and the month is used directly as the
				// zero-based Calendar month, so "15_1" means 15 February.
				String d_ = dt.substring(0, dt.indexOf("_"));
				String m_ = dt.substring(dt.indexOf("_") + 1);
				
				// Once an upcoming date is chosen, later entries are skipped, so the earliest in
				// file order wins.
				if (!selected_date && prefs.contains("cod_" + cod)) {
					Calendar hoy = Calendar.getInstance();

					Calendar cal = Calendar.getInstance();
					// Example: on 10 March with entry "15_1", 13:00 on 15 February this year is
					// before now, so the fallback branch below moves it to next year.
					cal.set(hoy.get(Calendar.YEAR), Integer.valueOf(m_), Integer.valueOf(d_), 13, 0 ,0);

					// compareTo gives 0 for the same instant and 1 for a later one, so both count
					// as upcoming.
					if (cal.compareTo(hoy) == 1 || cal.compareTo(hoy) == 0) {
						selected_date=true;
						nextTimeBuzzing=cal.getTimeInMillis() ;
					} else if (!first_selected) {
						// Only the first passed selected date becomes the next-year fallback.
						first_selected = true;
						cal.set(hoy.get(Calendar.YEAR)+1, Integer.valueOf(m_), Integer.valueOf(d_), 13, 0 ,0);
						nextTimeBuzzing=cal.getTimeInMillis() ;
					}
				}	
			
			}
			return nextTimeBuzzing ;
		 } catch (JSONException e) {}
		 // Reached when the calendar JSON cannot be parsed; nextTimeBuzzing was already reset to 0
		 // above.
		 return 0 ;
	 }

	 }
