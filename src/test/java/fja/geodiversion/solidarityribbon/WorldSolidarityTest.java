/*
 * Checks the four world-statistics screens reached from the home screen against querystats2.json,
 * which is built from the seed keys. Each screen lists rows with a cause or country, its share of
 * the keys, and a bar value relative to the largest row. A tap on a cause opens its countries, and
 * a tap on a country opens its causes. In the countries-by-cause screen, a tap saves the ribbon
 * PNG and a copy with the flag. Without a server, the query ends in the server_ko dialog.
 */
package fja.geodiversion.solidarityribbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class WorldSolidarityTest extends AppTest {

	/** The rows that a stats screen lists, each as "key percent_ribbon percent_bar". */
	@SuppressWarnings("unchecked")
	private static List<String> rows(Activity screen, String key) {
		ListView list = screen.findViewById(R.id.statsList);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is a HashMap of the row's strings.
			HashMap<String, String> row = (HashMap<String, String>) list.getAdapter().getItem(i);
			rows.add(row.get(key) + " " + row.get("percent_ribbon") + " " + row.get("percent_bar"));
		}
		return rows;
	}

	/** Opens what the home screen's handler starts, and waits for its stats from the server. */
	private static WorldSolidarityActivity open(Class<? extends WorldSolidarityActivity> screen, Intent intent) throws InterruptedException {
		WorldSolidarityActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
		// Loading counts as done once the activity's dialog field is back to null and the list has
		// rows.
		waitFor(() -> activity.dialog == null && ((ListView) activity.findViewById(R.id.statsList)).getCount() > 0);
		return activity;
	}

	@Test
	public void byCauseListsTheSharesAndATapOnACountrySavesTheRibbonWithItsFlag() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.viewWorldSolidarityCause(null);
		WorldSolidarityActivity causes = open(WorldSolidarityCauseStateActivity.class, shadowOf(home).getNextStartedActivity());
		// There are six keys in all. Ribbon 3 has 3 (3/6 = 50%, bar 3/3 = 100), ribbon 14 has 2
		// (33%, bar 67) and ribbon 1 has 1 (17%, bar 33), listed from most to fewest.
		assertEquals(List.of("3 50 100", "14 33 67", "1 17 33"), rows(causes, "ribbon_color"));

		((ListView) causes.findViewById(R.id.statsList)).performItemClick(null, 0, 0);
		Intent aids = shadowOf(causes).getNextStartedActivity();
		assertEquals("3", aids.getStringExtra("ribbon_color"));
		assertEquals("50", aids.getStringExtra("percent_ribbon"));
		WorldSolidarityActivity countries = open(WorldSolidarityCountryByCauseStateActivity.class, aids);
		// Within ribbon 3, France holds 2 of 3 keys (67%, bar 100) and Mexico 1 (33%, bar 1/2 =
		// 50).
		assertEquals(List.of("France 67 100", "Mexico 33 50"), rows(countries, "country_name"));

		((ListView) countries.findViewById(R.id.statsList)).performItemClick(null, 0, 0);
		File folder = new File(Environment.getExternalStorageDirectory(), "GeoSolidarityRibbons");
		// Both the plain ribbon and the flagged copy are written into the gallery folder.
		assertTrue(new File(folder, "red_ribbon.png").length() > 0);
		assertTrue(new File(folder, "red_ribbon_france.png").length() > 0);
		// The gallery is told of the ribbon with the flag.
		assertTrue(shadowOf(countries.getApplication()).getBroadcastIntents().stream()
				.anyMatch(b -> b.getAction().equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
						&& b.getData().getLastPathSegment().equals("red_ribbon_france.png")));
	}

	@Test
	public void byCountryListsTheCountriesAndATapOpensOneCountrysCauses() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.viewWorldSolidarityCountry(null);
		WorldSolidarityActivity countries = open(WorldSolidarityCountryStateActivity.class, shadowOf(home).getNextStartedActivity());
		List<String> rows = rows(countries, "country_name");
		// Sorted because France and Mexico tie at 2 of 6, so their order on screen is not fixed;
		// each bar is a count over the top count of 2.
		assertEquals(List.of("Argentina 17 50", "France 33 100", "Mexico 33 100", "United States 17 50"),
				rows.stream().sorted().toList());

		((ListView) countries.findViewById(R.id.statsList)).performItemClick(null, rows.indexOf("Mexico 33 100"), 0);
		WorldSolidarityActivity mexico = open(WorldSolidarityCauseByCountryStateActivity.class, shadowOf(countries).getNextStartedActivity());
		assertEquals("Mexico (33%)", ((TextView) mexico.findViewById(R.id.country_text)).getText().toString());
		// Mexico's two keys are one on ribbon 14 and one on ribbon 3, each 50% with a full bar.
		assertEquals(List.of("14 50 100", "3 50 100"), rows(mexico, "ribbon_color").stream().sorted().toList());
	}

	@Test
	public void withNoServerTheQueryGivesUpAndSaysSo() throws Exception {
		// With the server stopped the connection fails, which the screen reports after clearing
		// its dialog.
		server.stop();
		WorldSolidarityActivity causes = Robolectric.buildActivity(WorldSolidarityCauseStateActivity.class).setup().get();
		waitFor(() -> causes.dialog == null);
		assertEquals(causes.getString(R.string.server_ko),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
