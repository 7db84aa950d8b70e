/*
 * Lets the user choose which solidarity-calendar dates count and turn the calendar on or off.
 * onCreate reads the calendar JSON into days, one string map per row, marks the next event and the
 * row to scroll to, then hands the list to ListDaysAdapter. The checkbox writes "calendar_active"
 * at once. Checked rows are saved as "cod_<cod>" keys only when the user presses back. Then, if
 * the calendar is on, SolidarityCalendar may switch the ribbon, the widget image is redrawn, a
 * register or vote goes to SenderIntentService and UpdateTwitterStatus may post a status.
 */
package fja.geodiversion.solidarityribbon;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RemoteViews;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageCalendarActivity extends Activity {
        /**
         * Row that onStart scrolls to; it stays -1 when no row was picked.
         */
        private int actual_pos=-1 ;
        /**
         * Row maps with keys cod, string_code, date, chequed, drawable_ribbon and, on marked rows,
         * next_event; ListDaysAdapter shows them and onBackPressed reads chequed back.
         */
        private ArrayList<HashMap<String, String>> days;
        private ListView list;
        private ListDaysAdapter adapter;
        /**
         * True when "calendar_active" has never been stored, in which case every row starts
         * checked.
         */
        private boolean first_time=false ;
        private boolean calendar_active=false ;
        /**
         * Set when the screen is opened from MainActivity's countdown; readCalendar then marks the
         * next selected date instead of the next date of any kind.
         */
        private boolean fromCountDown=false ;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_manage_calendar);
                SharedPreferences prefs=getSharedPreferences("solidarityribbonprefs", Context.MODE_PRIVATE) ;
                first_time=false ;
                if (!prefs.contains("calendar_active")) first_time=true ;
                calendar_active=prefs.getBoolean("calendar_active", false) ;


                CheckBox ckCalendar = (CheckBox) findViewById(R.id.checkCalendar);
                if (calendar_active) ckCalendar.setChecked(true) ;
                else ckCalendar.setChecked(false) ;
                // Saves the flag as soon as the box changes and passes it to the adapter, which
                // then redraws the rows.
                ckCalendar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                          SharedPreferences prefs=getSharedPreferences("solidarityribbonprefs", Context.MODE_PRIVATE) ;
				SharedPreferences.Editor editor=prefs.edit() ;
                          if (isChecked) {//active
				  editor.putBoolean("calendar_active", true);
                                  calendar_active=true ;
				  adapter.setCalendar_active(true);
				  adapter.notifyDataSetChanged();
				  
				} else {
                                  editor.putBoolean("calendar_active", false);
                                  calendar_active=false ;
				  adapter.setCalendar_active(false);
				  adapter.notifyDataSetChanged();
				}
				editor.commit() ;
                        }

                }) ;
                if (this.getIntent().hasExtra("from_countdown")) fromCountDown=true ;
                // Must run before the adapter is built, since it fills days and actual_pos.
                readCalendar();

                list = (ListView) findViewById(R.id.daysList);
                list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                adapter =new ListDaysAdapter(this,days,calendar_active);
                list.setAdapter(adapter);
        }

	@Override
	protected void onStart() {
		super.onStart();
		if (actual_pos>-1) {

		    // Scrolls only when the target row is above the first visible row or at or below the
		    // last one.
		    if (list.getFirstVisiblePosition()>actual_pos || list.getLastVisiblePosition()<=actual_pos)
			 list.smoothScrollToPosition(actual_pos);
		} 
	}


	@Override
	public void onBackPressed() {
		SharedPreferences prefs=getSharedPreferences("solidarityribbonprefs", Context.MODE_PRIVATE) ;
		SharedPreferences.Editor editor=prefs.edit() ;
		// Each row's check state becomes a "cod_<cod>" key with value "1" or a removed key;
		// MainActivity.readCalendar tests these same keys.
		for (int d=0; d<days.size(); d++) {
			HashMap<String,String> day=days.get(d) ;
			if (day.get("chequed").equals("1"))  editor.putString("cod_"+day.get("cod"), "1") ;	
			else editor. remove("cod_"+day.get("cod")) ;
		}
		// commit writes synchronously, so the keys are stored before the calendar update below
		// starts.
		editor.commit() ;
		if (calendar_active) {
		    SolidarityCalendar sr=new SolidarityCalendar(getAssets()) ;
		    sr.setAct(this);
		    // changedRibbon only decides whether a status is posted; the widget redraw and the
		    // vote depend on cod_ribbon instead.
		    boolean changedRibbon=sr.updateRibbonByCalendar() ;
		    // When cod_ribbon is "0", none of the widget, vote or status steps run.
		    if (!sr.cod_ribbon.equals("0")) {
		    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ManageCalendarActivity.this);
			ComponentName thisWidget = new ComponentName(getApplicationContext(),MyWidgetRibbon.class);
			int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			// The widget is redrawn only when at least one instance is placed.
			if (allWidgetIds.length>0) {
				Ribbons rib=new Ribbons() ;

				RemoteViews views = new RemoteViews(getPackageName(), R.layout.ribbon);
                // Ribbons turns the code into a drawable name, which is looked up as a resource at
                // run time.
                int resId = getResources().getIdentifier(rib.DrawableByCod(sr.cod_ribbon), "drawable", getPackageName());
				views.setImageViewResource(R.id.ribbonView, resId) ;

				ComponentName myWidget = new ComponentName(ManageCalendarActivity.this,MyWidgetRibbon.class);
				appWidgetManager.updateAppWidget(myWidget, views);
			}
			voteOrRegister(prefs, sr.cod_ribbon);
			if (changedRibbon && prefs.getBoolean("twitter_logged",false)) {
				// Defaults to "Cancer" when no cause is stored; spaces become underscores, so
				// "Breast Cancer" is posted as "Breast_Cancer".
				String ribbon_for=prefs.getString("ribbon_for","Cancer") ;
				ribbon_for=ribbon_for.replace(" ", "_") ;
				String status=getResources().getString(R.string.tweet) ;
				// Both placeholders are replaced, so the cause is filled in whichever one the
				// localized tweet text uses.
				status=status.replace("MyChoosenRibbon", ribbon_for).replace("LazoEscogido", ribbon_for) ;
				UpdateTwitterStatus ut = new UpdateTwitterStatus(ManageCalendarActivity.this);
				ut.execute(status);
				}
		    }
		}
		// Called last so the activity finishes only after saving and sending.
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.manage_calendar, menu);
		return true;
	}

	// Read and format calendar
	 private void readCalendar() {
	         // First two letters of the default language; below they choose the Spanish month
	         // abbreviations.
	         String language=Locale.getDefault().getLanguage().substring(0, 2) ; 
	         Ribbons rib=new Ribbons() ;
                 days=new ArrayList<HashMap<String,String>>() ;
                 SharedPreferences prefs=getSharedPreferences("solidarityribbonprefs", Context.MODE_PRIVATE) ;
                 SolidarityCalendar sr=new SolidarityCalendar(getAssets()) ;
                 try {
                         String calendar=sr.getJSONCalendarFile()  ;
                         boolean selected_date=false ;
                         boolean first_selected=false ;
                         JSONArray jo=new JSONArray(calendar);

                         for (int d=0; d<jo.length(); d++) {
                                 JSONObject dayjson = jo.getJSONObject(d);
                                 HashMap<String,String> day=new HashMap<String,String>() ;
                                 String cod=dayjson.getString("cod") ;
                                 day.put("cod",cod) ;
                                 // string_code in the JSON names a string resource, which is
                                 // resolved here to text in the current language.
                                 String dsc=getString(getResources().getIdentifier(dayjson.getString("string_code"), "string", getPackageName())) ;
                                 day.put("string_code",dsc) ;
                                 String dt=dayjson.getString("date") ;
                                 String d_ = dt.substring(0, dt.indexOf("_"));
                                 String m_ = dt.substring(dt.indexOf("_") + 1);
                                 String disp;

				 Calendar cal = Calendar.getInstance();
                                 // Sets the month on a calendar holding today's date, then formats
                                 // its short month name with %tb.
                                 cal.set(Calendar.MONTH, Integer.valueOf(m_)); 
                                 disp=String.format(getResources().getConfiguration().locale, "%tb", cal) ;

                                // The %tb name is kept only for month 0; months 1 to 11 get fixed
                                // three-letter names, with Spanish ones for 3, 7 and 11 when the
                                // language is es.
                                if (m_.equals("1")) disp="feb";
                                if (m_.equals("2")) disp="mar";
                                if (m_.equals("3")) {
                                        if (!language.equals("es")) disp="apr" ;
                                        else disp="abr";
                                }
                                if (m_.equals("4")) disp="may";
                                if (m_.equals("5")) disp="jun";
                                if (m_.equals("6")) disp="jul";
                                if (m_.equals("7")) {
                                        if (!language.equals("es")) disp="aug"; 
                                         else disp="ago";
                                }
                                if (m_.equals("8")) disp="sep";
                                if (m_.equals("9")) disp="oct";
                                if (m_.equals("10")) disp="nov";
                                if (m_.equals("11")) {
                                    if (!language.equals("es")) disp="dec"; 
				     else disp="dic";
				}

                                // Example: "15_1" becomes "feb 15".
                                day.put("date",disp+" "+d_) ;
                                // Runs only until a row is picked as the next event; after that,
                                // rows are just added.
                                if (!selected_date) {
                                        Calendar hoy = Calendar.getInstance();
                                        // Takes hoy's time of day, so an event today compares
                                        // equal and counts as upcoming.
                                        cal.setTimeInMillis(hoy.getTimeInMillis());
                                        cal.set(hoy.get(Calendar.YEAR), Integer.valueOf(m_), Integer.valueOf(d_));
                                        // Without fromCountDown, the first date on or after today
                                        // is marked, checked or not; with it, only a date whose
                                        // "cod_" key is stored.
                                        if (cal.compareTo(hoy) == 1 || cal.compareTo(hoy) == 0) {
						if (fromCountDown) {
							if (prefs.contains("cod_" + cod)) {
								selected_date=true;
								actual_pos=d ;
                                        			day.put("next_event","") ;
							}
						} else {
							selected_date=true;
							actual_pos=d ;
                                        		day.put("next_event","") ;
						}
                                        } else if (fromCountDown && !first_selected){
						if (prefs.contains("cod_" + cod)) {
                                                first_selected = true;
						actual_pos=d ;
                                        	day.put("next_event","") ;
						}
                                        }
	
                                }
                                // Stored selections set the check marks, except on the first
                                // visit, where every row starts checked.
                                if (!first_time) {
                                    if (prefs.contains("cod_"+cod)) day.put("chequed", "1");
                                    else day.put("chequed", "0") ;
                                } else day.put("chequed", "1");
                                // The JSON Color field becomes the drawable name for the row's
                                // ribbon image.
                                String draw_r = rib.DrawableByCod(dayjson.getString("Color"));
                                day.put("drawable_ribbon", draw_r);
                                days.add(day) ;
                        }
			// Outside the countdown path, when no date is left this year, the first row becomes
			// the target and its next_event is a single space.
			if (!fromCountDown && !selected_date) {
				actual_pos=0 ;
				days.get(0).put("next_event", " ") ;
			}	
                 }catch (JSONException e) {}
         }
	 
	 /**
	  * Sends the ribbon code and user key to SenderIntentService, as REGISTER for an unregistered
	  * user and as VOTE otherwise.
	  */
	 private void voteOrRegister(SharedPreferences pref, String color) {
		String is_registered=pref.getString("is_registered", "0") ; 
		String ukey ;
		SharedPreferences.Editor editor=pref.edit() ;
		// An unregistered user gets a new key: "2_" followed by 15 letters.
		if (is_registered.equals("0")) {
			//Generar un token aleatorio de 15 caracteres
	       	        ukey = "2_"+randomToken(15) ;
       		        editor.putString("key", ukey) ;	
		} else {
			ukey=pref.getString("key", "0") ;
			// A registered user with no stored key also gets a new key and is marked unregistered
			// again, so this call registers instead of voting.
			if (ukey.equals("0")) {
	       	                ukey = "2_"+randomToken(15) ;
       		                editor.putString("key", ukey) ;
				is_registered="0";
				editor.putString("is_registered", "0") ;
			}
		}
		editor.commit() ;
        	Intent intent;

        	// Launch the service to vote or register
        	intent = new Intent(this, SenderIntentService.class);
		// Both commands carry the same extras; only CMD differs.
		if (is_registered.equals("0")) {
		        intent.putExtra("CMD", "REGISTER");
			intent.putExtra("ribbon_color",color);
			intent.putExtra("key",ukey);
		} else {
			intent.putExtra("CMD", "VOTE");
			intent.putExtra("ribbon_color",color);
			intent.putExtra("key",ukey);
		}
		startService(intent);

	}
	/**
	 * Builds a string of length uppercase letters from SecureRandom, since 65 plus 0 to 25 are the
	 * codes of 'A' to 'Z'; length 0 gives "".
	 */
	public String randomToken(int length)
        {
                String id="" ;
                SecureRandom rnd=new SecureRandom() ;
                for (int i=0; i<length; i++) {
                        char random=(char) (rnd.nextInt(26)+65) ;
                        id=id+Character.toString(random) ;
                }
                return id ;
        }
}
