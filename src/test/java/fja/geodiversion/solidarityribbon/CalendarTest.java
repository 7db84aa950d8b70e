/*
 * Drives the calendar, the buzzing switch, the alarm receiver and the widget through Robolectric.
 * It checks what each one writes to the preferences, which services and activities it starts, and
 * which alarms, vibrations and notifications it produces. Preferences are seeded directly where a
 * test needs a starting state. Ticks are read through fresh row views from the list adapter.
 */
package fja.geodiversion.solidarityribbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

public class CalendarTest extends AppTest {

	@SuppressWarnings("unchecked")
	private static HashMap<String, String> day(ListView days, int position) {
		return (HashMap<String, String>) days.getAdapter().getItem(position);
	}

	private static CheckBox tick(ListView days, int position) {
		// Builds a new row view with no view to recycle, so its checkbox is wired to that day's
		// map.
		return days.getAdapter().getView(position, null, days).findViewById(R.id.day_check);
	}

	@Test
	public void backSavesTheTicksAndWearsTheTickedDaysRibbon() {
		ManageCalendarActivity calendar = Robolectric.buildActivity(ManageCalendarActivity.class).setup().get();
		ListView days = calendar.findViewById(R.id.daysList);
		// Fourteen days are listed, and their ticks stay disabled until the calendar is switched
		// on.
		assertEquals(14, days.getAdapter().getCount());
		assertFalse(tick(days, 0).isEnabled());

		((CheckBox) calendar.findViewById(R.id.checkCalendar)).performClick();
		assertTrue(prefs.getBoolean("calendar_active", false));
		for (int d = 0; d < days.getAdapter().getCount(); d++) {
			CheckBox tick = tick(days, d);
			// The first visit starts with every day ticked; all but World Environment Day are unticked.
			assertTrue(tick.isEnabled() && tick.isChecked());
			// Clicking a checked tick unticks it. Every day except cod 11 ends unticked.
			if (!day(days, d).get("cod").equals("11")) tick.performClick();
		}
		// Leaving the screen saves the ticks. Only cod_11 remains, it becomes the ribbon worn
		// (code 11, green_ribbon), and a REGISTER service is started for it.
		calendar.onBackPressed();

		assertTrue(prefs.contains("cod_11"));
		assertFalse(prefs.contains("cod_3"));
		assertEquals("11", prefs.getString("ribbon_color", null));
		assertEquals("green_ribbon", prefs.getString("drawable_ribbon", null));
		Intent register = nextStartedService();
		assertEquals("REGISTER", register.getStringExtra("CMD"));
		assertEquals("11", register.getStringExtra("ribbon_color"));
	}

	@Test
	public void countdownAndNextBuzzNeedBuzzingAndCalendar() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.viewNextBuzzing(null);
		// With nothing switched on, asking for the next buzz only shows the activate_buzzing
		// toast.
		assertEquals(home.getString(R.string.activate_buzzing), ShadowToast.getTextOfLatestToast());

		// Turns on buzzing and the calendar with day 6 ticked, so the home screen has a next buzz
		// to count down to.
		prefs.edit().putBoolean("buzzing_active", true).putBoolean("calendar_active", true).putString("cod_6", "1").commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		home = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		TextView countdown = home.findViewById(R.id.time_to_buzz_text);
		// The text is also the failure message; it must read like "5h 3m 12s".
		assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("\\d+h \\d+m \\d+s"));
		// It stops while the screen is paused and starts again when it resumes.
		controller.pause();
		// Overwriting the text and letting two seconds pass shows whether the paused screen still
		// updates it.
		countdown.setText("paused");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("paused", countdown.getText().toString());
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(countdown.getText().toString().matches("\\d+h \\d+m \\d+s"));

		home.viewNextBuzzing(null);
		Intent open = shadowOf(home).getNextStartedActivity();
		// The calendar is opened with from_countdown, and only the row for cod 6 carries
		// next_event.
		assertTrue(open.getBooleanExtra("from_countdown", false));
		ListView days = Robolectric.buildActivity(ManageCalendarActivity.class, open).setup().get().findViewById(R.id.daysList);
		for (int d = 0; d < days.getAdapter().getCount(); d++) {
			assertEquals(day(days, d).get("cod").equals("6"), day(days, d).containsKey("next_event"));
		}
	}

	@Test
	public void buzzingOnSetsAnAlarmPerTickedDayThatBuzzesWhileTicked() {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.activateBuzzing(null);
		// Without registration and ticked days, buzzing cannot be opened, and the you_must_select
		// toast appears.
		assertEquals(home.getString(R.string.you_must_select), ShadowToast.getTextOfLatestToast());

		prefs.edit().putString("is_registered", "1").putString("cod_3", "1").putString("cod_11", "1").commit();
		home.activateBuzzing(null);
		ActivateBuzzingActivity buzzing = Robolectric.buildActivity(ActivateBuzzingActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		CheckBox on = buzzing.findViewById(R.id.checkBuzzing);
		on.performClick();
		assertTrue(prefs.getBoolean("buzzing_active", false));
		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// Two ticked days (3 and 11) give exactly two alarms.
		assertEquals(2, alarms.size());

		HashMap<String, Intent> buzzes = new HashMap<>();
		for (ScheduledAlarm alarm : alarms) {
			Intent buzz = shadowOf(alarm.operation).getSavedIntent();
			// Alarms are keyed by their cod extra, so each day's broadcast can be fired directly.
			buzzes.put(buzz.getStringExtra("cod"), buzz);
		}
		new BuzzBroadcastReceiver().onReceive(app, buzzes.get("3"));
		assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Day 3 vibrates for 1000 ms and posts notification id 3, whose text is the day's cause.
		assertEquals("AIDS", shadowOf(shadowOf(notifications).getNotification(3)).getContentText());

		// Unticked since the alarm was set, or with buzzing off: no buzz.
		prefs.edit().remove("cod_3").commit();
		new BuzzBroadcastReceiver().onReceive(app, buzzes.get("3"));
		on.performClick();
		assertFalse(prefs.getBoolean("buzzing_active", true));
		new BuzzBroadcastReceiver().onReceive(app, buzzes.get("11"));
		// Neither later broadcast adds a notification, so only day 3's remains.
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void widgetFollowsTheCalendarAndVotesOnUpdate() {
		// With refresh set to "1", the vote is expected as soon as the widget is created.
		prefs.edit().putBoolean("calendar_active", true).putString("cod_11", "1").putString("refresh", "1")
				.putString("key", "2_WIDGETKEYAAAAAA").commit();
		AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		int widget = shadowOf(widgets).createWidget(MyWidgetRibbon.class, R.layout.ribbon);

		// Creating the widget stores the ticked day's code as the ribbon worn and shows the
		// matching green ribbon.
		assertEquals("11", prefs.getString("ribbon_color", null));
		ImageView ribbon = shadowOf(widgets).getViewFor(widget).findViewById(R.id.ribbonView);
		assertEquals(R.drawable.green_ribbon, shadowOf(ribbon.getDrawable()).getCreatedFromResId());
		Intent vote = nextStartedService();
		assertEquals("VOTE", vote.getStringExtra("CMD"));
		assertEquals("11", vote.getStringExtra("ribbon_color"));
		// The VOTE service carries the ribbon code and the stored key unchanged.
		assertEquals("2_WIDGETKEYAAAAAA", vote.getStringExtra("key"));
	}
}
