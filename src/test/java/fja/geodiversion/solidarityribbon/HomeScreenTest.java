/*
 * Checks the home screen and its widget under Robolectric. Preferences are seeded before each
 * screen is built, and the tests read back drawables, visibility, toasts and started intents. The
 * cases cover the default look, the look once the calendar is on and Twitter is logged in, sharing
 * the chosen cause, the widget's voting, and the reminder shown on leaving.
 */
package fja.geodiversion.solidarityribbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

public class HomeScreenTest extends AppTest {

	/**
	 * Resource id that the ImageView's current drawable was created from.
	 */
	private static int drawableOf(MainActivity home, int id) {
		return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void homeOpensWithCalendarLightTwitterLegendNoBuzzAndBanner() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

		// By default the light is gray, the Twitter legend shows instead of the ribbon, and there
		// is no next buzz. An AdView leads controls6, and the options menu is created.
		assertEquals(R.drawable.gray_light, drawableOf(home, R.id.on_off_light));
		assertEquals(View.VISIBLE, home.findViewById(R.id.tw_legend).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.tweet_ribbon).getVisibility());
		assertEquals(home.getString(R.string.no_next_buzz),
				((TextView) home.findViewById(R.id.time_to_buzz_text)).getText().toString());
		assertTrue(((LinearLayout) home.findViewById(R.id.controls6)).getChildAt(0) instanceof AdView);
		assertTrue(home.onCreateOptionsMenu(new RoboMenu(home)));
	}

	@Test
	public void calendarOnAndTwitterLoggedShowGreenLightAndTheRibbon() {
		// Calendar on and Twitter logged in: the light turns green, the legend hides, and the
		// ribbon drawn is the one named in drawable_ribbon.
		prefs.edit().putBoolean("calendar_active", true).putBoolean("twitter_logged", true)
				.putString("drawable_ribbon", "pink_ribbon").commit();
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(R.drawable.green_light, drawableOf(home, R.id.on_off_light));
		assertEquals(View.GONE, home.findViewById(R.id.tw_legend).getVisibility());
		assertEquals(R.drawable.pink_ribbon, drawableOf(home, R.id.tweet_ribbon));
	}

	@Test
	public void shareSendsTheChosenCauseAndItsRibbonOnlyOnceOneIsChosen() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.share(null);
		// With no cause chosen, share starts nothing.
		assertNull(shadowOf(home).getNextStartedActivity());

		prefs.edit().putString("ribbon_for", "Old age").commit();
		home.share(null);
		// share starts a chooser, and the actual ACTION_SEND intent sits in its EXTRA_INTENT.
		Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Spaces in the cause become underscores in the text, so "Old age" appears as "Old_age".
		assertEquals("I support Old_age with a solidarity ribbon", send.getStringExtra(Intent.EXTRA_TEXT));
		// The ribbon image goes with it, as a PNG that other apps can open.
		Uri image = send.getClipData().getItemAt(0).getUri();
		// The attached image must open through the content resolver and decode as a bitmap.
		assertNotNull(BitmapFactory.decodeStream(home.getContentResolver().openInputStream(image)));
	}

	@Test
	public void widgetShowsTheChosenRibbonAndVotesFromTheFollowingUpdate() {
		prefs.edit().putString("drawable_ribbon", "pink_ribbon").putString("ribbon_color", "7")
				.putString("key", "2_WIDGETKEYBBBBBB").commit();
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int widget = shadowOf(widgets).createWidget(MyWidgetRibbon.class, R.layout.ribbon);

		ImageView ribbon = shadowOf(widgets).getViewFor(widget).findViewById(R.id.ribbonView);
		assertEquals(R.drawable.pink_ribbon, shadowOf(ribbon.getDrawable()).getCreatedFromResId());
		// Creating the widget shows the ribbon but starts no vote; with no refresh preference
		// seeded, the vote waits for the next update.
		assertNull(nextStartedService());

		// The next update comes through the receiver that the manifest declares.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
		// Idling delivers the broadcast to the manifest's receiver, which then starts the VOTE
		// service with code 7 and the stored key.
		shadowOf(Looper.getMainLooper()).idle();
		Intent vote = nextStartedService();
		assertEquals("VOTE", vote.getStringExtra("CMD"));
		assertEquals("7", vote.getStringExtra("ribbon_color"));
		assertEquals("2_WIDGETKEYBBBBBB", vote.getStringExtra("key"));
	}

	@Test
	public void backRemindsToAddTheWidgetOnlyWhenThereIsNone() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.onBackPressed();
		// With no widget placed, leaving the home screen shows the remenber_widget toast.
		assertEquals(home.getString(R.string.remenber_widget), ShadowToast.getTextOfLatestToast());

		// Clearing the toast record means the later null check sees only toasts from the second
		// screen.
		ShadowToast.reset();
		shadowOf(AppWidgetManager.getInstance(home)).createWidget(MyWidgetRibbon.class, R.layout.ribbon);
		// A new home screen is built after the widget exists, and leaving it must show no toast.
		Robolectric.buildActivity(MainActivity.class).setup().get().onBackPressed();
		assertNull(ShadowToast.getLatestToast());
	}
}
