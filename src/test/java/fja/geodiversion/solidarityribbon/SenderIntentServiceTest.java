/*
 * Runs SenderIntentService's REGISTER and VOTE commands against AppServerStub and reads their
 * effect from querystats2.json, which counts keys per ribbon and country. A register sets
 * is_registered to "1" only when the server accepts it. A refused vote is retried by the service
 * with its own key and ribbon.
 */
package fja.geodiversion.solidarityribbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SenderIntentServiceTest extends AppTest {

	@Test
	public void registerThenVoteMoveTheServersCounts() throws Exception {
		// Before anything runs, ribbon 3 has France 2 and Mexico 1.
		assertTrue(http("/querystats2.json", null).contains("\"3\":{\"France\":\"2\",\"Mexico\":\"1\"}"));

		searchAndTap(Robolectric.buildActivity(SelectRibbonsActivity.class).setup().get(), "aids");
		runService(nextStartedService());
		assertEquals("1", prefs.getString("is_registered", "0"));
		// The new key is placed in Spain, the stub_country default, so ribbon 3 gains "Spain":"1".
		assertTrue(http("/querystats2.json", null).contains("\"3\":{\"France\":\"2\",\"Mexico\":\"1\",\"Spain\":\"1\"}"));

		searchAndTap(Robolectric.buildActivity(SelectRibbonsActivity.class).setup().get(), "cancer");
		// Now registered, the cancer pick votes: the server moves this key from ribbon 3 to 14, so
		// Spain leaves 3 and joins Argentina and Mexico under 14.
		runService(nextStartedService());
		String stats = http("/querystats2.json", null);
		assertTrue(stats.contains("\"3\":{\"France\":\"2\",\"Mexico\":\"1\"}"));
		assertTrue(stats.contains("\"14\":{\"Argentina\":\"1\",\"Mexico\":\"1\",\"Spain\":\"1\"}"));
	}

	@Test
	public void anErrorAnswerIsRetriedAndDoesNotRegister() throws Exception {
		Intent register = new Intent(RuntimeEnvironment.getApplication(), SenderIntentService.class)
				.putExtra("CMD", "REGISTER").putExtra("key", "2_EMPTYRIBBONAAAA").putExtra("ribbon_color", "");
		// An empty ribbon_color makes register2.php reply with an error, so is_registered stays
		// "0".
		runService(register);
		assertEquals("0", prefs.getString("is_registered", "0"));

		// The server doesn't know this key yet, so the vote is refused until it does. A vote that the
		// same service handles meanwhile leaves the retry's key and ribbon as they were.
		Intent vote = new Intent(RuntimeEnvironment.getApplication(), SenderIntentService.class)
				.putExtra("CMD", "VOTE").putExtra("key", "2_LATEKEYAAAAAAAA").putExtra("ribbon_color", "11");
		// One service instance handles both intents, called directly on the test's thread.
		SenderIntentService service = Robolectric.buildIntentService(SenderIntentService.class, vote).create().get();
		service.onHandleIntent(vote);
		service.onHandleIntent(new Intent(vote).putExtra("key", "2_SEEDKEYFFFFFFFF").putExtra("ribbon_color", "7"));
		assertTrue(http("/querystats2.json", null).contains("\"7\":{\"United States\":\"1\"}"));
		assertFalse(http("/querystats2.json", null).contains("\"11\""));
		// Registering the late key under ribbon 3 lets the retried vote through, which moves it to
		// 11. The wait ends once the retry lands with 11, not the 7 of the second intent.
		http("/register2.php", "key=2_LATEKEYAAAAAAAA&ribbon_color=3");
		waitFor(() -> http("/querystats2.json", null).contains("\"11\":{\"Spain\":\"1\"}"));
		assertEquals("0", prefs.getString("is_registered", "0"));
	}
}
