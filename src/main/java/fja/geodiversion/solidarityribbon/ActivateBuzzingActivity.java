/*
 * Shows one checkbox that mirrors the buzzing_active preference and writes every change back to
 * the solidarityribbonprefs file. When the box becomes checked, a SolidarityCalendar is built from
 * the app's assets, given this activity, and asked to program the buzzings.
 */
package fja.geodiversion.solidarityribbon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Turns buzzing on or off; turning it on sets an alarm for each ticked calendar day.
 */
public class ActivateBuzzingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate_buzzing);
		SharedPreferences prefs=getSharedPreferences("solidarityribbonprefs", Context.MODE_PRIVATE) ;

		CheckBox ckBuzzing = (CheckBox) findViewById(R.id.checkBuzzing);
		// Defaults to unchecked when the key was never written. The state is set before the
		// listener is attached, so this initial load neither writes back nor schedules alarms.
		ckBuzzing.setChecked(prefs.getBoolean("buzzing_active", false)) ;
		ckBuzzing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences prefs=getSharedPreferences("solidarityribbonprefs", Context.MODE_PRIVATE) ;
				// commit() writes synchronously, so the flag is already stored when the alarms
				// below are set.
				prefs.edit().putBoolean("buzzing_active", isChecked).commit() ;
				// Unchecking only clears the flag. BuzzBroadcastReceiver tests that flag on every
				// alarm, so alarms already set stay silent.
				if (isChecked) {
					SolidarityCalendar sr=new SolidarityCalendar(getAssets()) ;
					sr.setAct(ActivateBuzzingActivity.this);
					sr.program_buzzings();
				}
			}
		}) ;
	}
}
