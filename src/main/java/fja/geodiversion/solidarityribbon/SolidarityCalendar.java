/*
 * Picks the ribbon for today from a bundled calendar.json and schedules reminder alarms for
 * calendar days the user has marked. Both methods parse the asset through getJSONCalendarFile. A
 * day counts as marked when the preferences hold a "cod_" key for its cod. updateRibbonByCalendar
 * writes the chosen ribbon into the preferences. program_buzzings sets an alarm for each newly
 * marked day and keeps the already scheduled codes in days_buzzing_list. The AssetManager must
 * come from the one-argument constructor, and setAct must supply a Context before either method
 * runs.
 */
package fja.geodiversion.solidarityribbon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolidarityCalendar {
	private AssetManager am;
	/**
	 * Holds the code chosen by the last updateRibbonByCalendar call, or "0" when nothing was
	 * chosen.
	 */
	public String cod_ribbon;
	private Context act;
	
	public SolidarityCalendar () {
	}
	
	public SolidarityCalendar (AssetManager mgr) {
		am=mgr;
	}
	
	String getJSONCalendarFile() {
		String s="";
		try (InputStream is=am.open("calendar.json")) {
			// The whole asset is read by a single read of available() bytes. On an I/O error the
			// result stays empty, the JSON parse then fails, and the callers change nothing.
			int tam=is.available();
			byte[] buffer=new byte[tam];
			is.read(buffer);
			s=new String(buffer);
		} catch (IOException e) {
		}
		return s;
	}
	 
	
	boolean updateRibbonByCalendar() {
		boolean ribbonChanged=false;
		// 1. GET COD_RIBBON
		SharedPreferences prefs = act.getSharedPreferences("solidarityribbonprefs",Context.MODE_PRIVATE);
		String calendar=getJSONCalendarFile();
		cod_ribbon="0";
		try {
			String color="0";
			String first_color="0";
			JSONArray jo= new JSONArray(calendar);
			boolean found=false;
			boolean first_selected=false;
			for (int d=0;d<jo.length();d++) {
				JSONObject dayjson=jo.getJSONObject(d);
				String dt=dayjson.getString("date");
				// Dates have the form day_month: "8_2" gives day 8, and the value 2 is passed as
				// the Calendar month field.
				String d_=dt.substring(0, dt.indexOf("_"));
				String m_=dt.substring(dt.indexOf("_")+1);
				Calendar cal=Calendar.getInstance();
				String cod=dayjson.getString("cod");
				if (prefs.contains("cod_"+cod)) {
					Calendar hoy=Calendar.getInstance();
					cal.setTimeInMillis(hoy.getTimeInMillis());
					cal.set(hoy.get(Calendar.YEAR), Integer.valueOf(m_), Integer.valueOf(d_));
					// The first marked day on or after now wins, so calendar.json must be in date
					// order. Since cal takes hoy's time of day, today's entry still counts.
					if (cal.compareTo(hoy)==1 || cal.compareTo(hoy)==0) {
						//ES EL SELECCIONADO
						color=dayjson.getString("Color");
						found=true;
						break;
					} else {
						if (!first_selected) {
							//SI NO SE ENCUENTRA EL ZN EL CALENDARIO EL PRIMERO SELECCIONADO
							//SI HAY UNO Y TODOS SON PASADO
							first_color=dayjson.getString("Color");
							first_selected=true;
						}
					}
				}
			}
			
			// When every marked day has passed, the first marked entry in file order is used.
			if (!found) {
				color=first_color;
			}
			
			
			// A color of "0" means no day is marked, so the preferences stay untouched and false
			// is returned.
			if (!color.equals("0")) {
				//agregar color a sharedprefs
				Ribbons rib = new Ribbons();
				// The result reports whether the stored code actually changes. For example, stored
				// 5 and calendar 5 gives false, even though the values are written again.
				if (!prefs.getString("ribbon_color","0").equals(color)) ribbonChanged=true;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("drawable_ribbon",rib.DrawableByCod(color));
				editor.putString("ribbon_for",rib.ForByCod(color));
				editor.putString("ribbon_color",color);

				
				editor.commit();
				cod_ribbon=color;
			}
		} catch (JSONException e) {
		}
		return ribbonChanged;
	}

	
	
	public void program_buzzings () {
		
        SharedPreferences prefs= act.getSharedPreferences("solidarityribbonprefs",Context.MODE_PRIVATE);
        
		// Codes scheduled on earlier runs, separated by ";".
		String[] programmed_days=prefs.getString("days_buzzing_list","").split(";");
        String new_programmed_days="";

        
		final AlarmManager alarmManager = (AlarmManager)act.getSystemService(Context.ALARM_SERVICE);
        
	    
		//CARGAR DAYS DEL CALENDAR
		try {
			String calendar=getJSONCalendarFile();
			JSONArray jo= new JSONArray(calendar);
			for (int d=0;d<jo.length();d++) {
				JSONObject dayjson=jo.getJSONObject(d);
				String cod=dayjson.getString("cod");
				String dt=dayjson.getString("date");
				String d_=dt.substring(0, dt.indexOf("_"));
				String m_=dt.substring(dt.indexOf("_")+1);
				//?Existe en programmed_days
				boolean exists=false;
				// Codes that are still in the calendar and already scheduled are carried over
				// without a new alarm. Codes no longer in the file drop out of the list.
				if (Arrays.asList(programmed_days).contains(cod)) {
					new_programmed_days+=cod+";";
					exists=true;
				}

				if (prefs.contains("cod_"+cod)) {
					if (!exists) {
			        	Calendar hoy=Calendar.getInstance();
			        	Calendar cal=Calendar.getInstance();
						// The alarm fires at 13:00:00 on the marked date this year, or next year
						// if that moment has already passed.
						cal.set(hoy.get(Calendar.YEAR), Integer.valueOf(m_), Integer.valueOf(d_),13,0,0);
						long lnhoy=hoy.getTimeInMillis();
						if (cal.getTimeInMillis()<lnhoy) cal.set(hoy.get(Calendar.YEAR)+1, Integer.valueOf(m_), Integer.valueOf(d_),13,0,0);
						new_programmed_days+=cod+";";
						Intent intent= new Intent(act, BuzzBroadcastReceiver.class);
						intent.putExtra("ribbon_color",dayjson.getString("Color"));
						intent.putExtra("cod",cod);
						
						// A random request code keeps each PendingIntent distinct, so a new alarm
						// does not replace an earlier one aimed at the same receiver.
						int rnd_c = (int)Math.round(Math.random()*1000000);
						PendingIntent pi= PendingIntent.getBroadcast(act,rnd_c,intent,0);  //necesita un random
						alarmManager.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(),pi);
					}
				}
			}
			
			//Guardamos los nuevos days programados
	    	SharedPreferences.Editor edt = prefs.edit();
	    	// The rewritten list holds only codes found in calendar.json that were scheduled
	    	// either before or just now.
	    	edt.putString("days_buzzing_list", new_programmed_days);
	    	edt.commit();
	    	
		}
		catch (JSONException e) {
		}		
	}
	
	public Context getAct() {
		return act;
	}

	public void setAct(Context act) {
		this.act = act;
	}
}
