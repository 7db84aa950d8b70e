/*
 * Runs off the UI thread. It builds a twitter4j client, applies the app's consumer credentials and
 * the access token and secret saved under oauth_token and oauth_token_secret, then posts the first
 * string passed to execute. Any further strings are ignored.
 */
package fja.geodiversion.solidarityribbon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Tweets the status text it is given, as the user whose token LogTwitterActivity stored.
 */
public class UpdateTwitterStatus extends AsyncTask<String, Void, Void> {

	private Context context;

	public UpdateTwitterStatus(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(String... status) {
		SharedPreferences prefs = context.getSharedPreferences("solidarityribbonprefs", Context.MODE_PRIVATE);
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY",
				"YOUR_TWITTER_CONSUMER_SECRET");
		// Missing token entries fall back to empty strings instead of null.
		twitter.setOAuthAccessToken(new AccessToken(prefs.getString("oauth_token", ""),
				prefs.getString("oauth_token_secret", "")));
		try {
			twitter.updateStatus(status[0]);
		} catch (TwitterException e) {
			// A failed post is only logged under the RIBBON tag; the caller gets no result either
			// way.
			Log.d("RIBBON", "Status not updated: " + e.getMessage());
		}
		return null;
	}
}
