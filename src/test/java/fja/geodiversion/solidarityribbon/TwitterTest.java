/*
 * Walks the Twitter sign-in end to end against TwitterStub. LogTwitterActivity gets a request
 * token and opens TwitterWebViewActivity for a result. The web view catches the callback URL and
 * hands it back, and the app trades the verifier for an access token and tweets the saved cause. A
 * later pick tweets the new cause, and logout clears the stored token and shows the login controls
 * again.
 */
package fja.geodiversion.solidarityribbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class TwitterTest extends AppTest {

	@Test
	public void loginTweetsTheRibbonAPickTweetsAgainAndLogoutClearsIt() throws Exception {
		// The first tweet names the cause from this setting; its space becomes an underscore in
		// the hashtag.
		prefs.edit().putString("ribbon_for", "World Solidarity").commit();
		LogTwitterActivity log = Robolectric.buildActivity(LogTwitterActivity.class).setup().get();
		log.loginToTwitter(null);
		// The request token is fetched off the main thread, so the page is started only after a
		// wait.
		waitFor(() -> shadowOf(log).peekNextStartedActivityForResult() != null);
		IntentForResult page = shadowOf(log).getNextStartedActivityForResult();
		assertEquals(777, page.requestCode);

		// The test plays the browser: it fetches the page, and the web view is sent where the page says.
		HttpURLConnection browser = (HttpURLConnection) new URL(page.intent.getStringExtra("URL")).openConnection();
		// The authenticate answer is a 302 whose Location is the app's callback carrying
		// oauth_token and oauth_verifier; following it would lose that URL.
		browser.setInstanceFollowRedirects(false);
		String callback = browser.getHeaderField("Location");
		Activity web = Robolectric.buildActivity(TwitterWebViewActivity.class, page.intent).setup().get();
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		// Returning true means the web view handles the callback itself instead of loading it, and
		// the activity then finishes with its result.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, callback));
		assertTrue(web.isFinishing());
		// Delivers that result to the login screen as the system would, which starts the token
		// exchange.
		shadowOf(log).receiveResult(page.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());

		waitFor(() -> prefs.getBoolean("twitter_logged", false));
		assertTrue(log.isFinishing());
		waitFor(() -> twitter.statuses.contains("I wear the #World_Solidarity solidarity ribbon"));

		searchAndTap(Robolectric.buildActivity(SelectRibbonsActivity.class).setup().get(), "hunger");
		waitFor(() -> twitter.statuses.contains("I wear the #Hunger solidarity ribbon"));

		LogTwitterActivity logout = Robolectric.buildActivity(LogTwitterActivity.class).setup().get();
		// While logged in, the login controls are hidden.
		assertEquals(View.GONE, logout.findViewById(R.id.loginLayout).getVisibility());
		logout.logoutFromTwitter(null);
		assertFalse(prefs.getBoolean("twitter_logged", false));
		assertFalse(prefs.contains("oauth_token"));
		assertEquals(View.VISIBLE, logout.findViewById(R.id.loginLayout).getVisibility());
		assertEquals(logout.getString(R.string.off_twitter), ShadowToast.getTextOfLatestToast());
	}
}
