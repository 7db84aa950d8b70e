/*
 * Logs the user into Twitter through OAuth and keeps the resulting tokens in the
 * solidarityribbonprefs preferences. loginToTwitter creates a Twitter client, and
 * LoginTwitterAsyncTask fetches a request token and opens TwitterWebViewActivity with its
 * authentication URL under request code 777. onActivityResult passes the returned verifier to
 * LoginTwitterAsyncTaskAccess, which stores the access token and secret, sets twitter_logged,
 * tweets the chosen ribbon and closes the activity. The static twitter and requestToken fields
 * carry state between these steps, so loginToTwitter must run before a result can be exchanged.
 */
package fja.geodiversion.solidarityribbon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class LogTwitterActivity extends Activity {

	/**
	 * Static so the client that issued the request token is still available when onActivityResult
	 * later asks it for the access token.
	 */
	private static Twitter twitter;
	private static RequestToken requestToken;
	LinearLayout lllogin;
	LinearLayout lllogout;
	ProgressDialog pDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_twitter);
		SharedPreferences prefs = getSharedPreferences("solidarityribbonprefs", Context.MODE_PRIVATE);
		lllogin = (LinearLayout) findViewById(R.id.loginLayout);
		lllogout = (LinearLayout) findViewById(R.id.logoutLayout);
		// twitter_logged decides which of the two layouts is shown; a missing value counts as
		// logged out.
		if (!prefs.getBoolean("twitter_logged", false)) {
			lllogin.setVisibility(View.VISIBLE);
			lllogout.setVisibility(View.GONE);
		} else {
			lllogin.setVisibility(View.GONE);
			lllogout.setVisibility(View.VISIBLE);
		}
	}

	public void loginToTwitter(View v) {
		// Each login attempt starts from a new client and clears any previous request token.
		twitter = new TwitterFactory().getInstance();
		requestToken = null;
		twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY",
				"YOUR_TWITTER_CONSUMER_SECRET");
		String callbackURL = "oauth://t4jsample";
		LoginTwitterAsyncTask ltat = new LoginTwitterAsyncTask(this, callbackURL);
		// The three nulls fill the Void varargs; doInBackground ignores them.
		ltat.execute(null, null, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result of the 777 request with RESULT_OK is handled; a cancelled web view
		// leaves the user logged out.
		if (requestCode == 777 && resultCode == Activity.RESULT_OK) {
			String oauthVerifier = (String) data.getExtras().get(
					"oauth_verifier");
			LoginTwitterAsyncTaskAccess ltat = new LoginTwitterAsyncTaskAccess(this, oauthVerifier);
			ltat.execute(null, null, null);
		}
	}

	/**
	 * Removes the stored tokens and the twitter_logged flag, then switches the layouts back to the
	 * login view without touching the static client.
	 */
	public void logoutFromTwitter(View v) {
		SharedPreferences prefs = getSharedPreferences("solidarityribbonprefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.remove("oauth_token");
		e.remove("oauth_token_secret");
		e.remove("YOUR_TWITTER_CONSUMER_SECRET");
		e.remove("twitter_logged");
		e.commit();
		lllogin.setVisibility(View.VISIBLE);
		lllogout.setVisibility(View.GONE);
		Toast.makeText(this, getResources().getString(R.string.off_twitter),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Tweets only when a ribbon_for preference exists. Spaces become underscores, so "Breast
	 * Cancer" becomes "Breast_Cancer", and both the MyChoosenRibbon and LazoEscogido tokens in the
	 * tweet string are replaced with it.
	 */
	public void updateStatus() {

		SharedPreferences prefs = getSharedPreferences("solidarityribbonprefs", Context.MODE_PRIVATE);
		String ribbon_for = prefs.getString("ribbon_for", null);
		if (ribbon_for != null) {
			ribbon_for = ribbon_for.replace(" ", "_");
			String status = getResources().getString(R.string.tweet)
					.replace("MyChoosenRibbon", ribbon_for)
					.replace("LazoEscogido", ribbon_for);
			UpdateTwitterStatus ut = new UpdateTwitterStatus(this);
			ut.execute(status);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.log_twitter, menu);
		return true;
	}

	public class LoginTwitterAsyncTask extends
			AsyncTask<Void, Void, RequestToken> {
		
		Context context;
		String callbackURL;
		private LoginTwitterAsyncTask(Context c, String curl){
			context = c;
			callbackURL = curl;
		}
		
		@Override
		protected RequestToken doInBackground(Void... params) {

			RequestToken oAuthRequestToken = null;
			try {
				// Runs off the UI thread because it makes a network request; on failure the token
				// stays null.
				oAuthRequestToken = twitter.getOAuthRequestToken(callbackURL);
			} catch (TwitterException e) {
				// getErrorMessage may be null, which Log.d does not accept as a message, so it
				// goes through String.valueOf.
				Log.d("RIBBON", String.valueOf(e.getErrorMessage()));
			}
			return oAuthRequestToken;
		}

		@Override
		protected void onPostExecute(RequestToken result) {
			// Stored before the null check, so a failed attempt leaves requestToken null.
			requestToken = result;
			super.onPostExecute(result);
			// No request token was obtained, so there is no page to open
			if (result == null) {
				return;
			}
			Intent i = new Intent(context, TwitterWebViewActivity.class);
			i.putExtra("URL", requestToken.getAuthenticationURL()); 
			// Called on the enclosing activity so the web view's result comes back to
			// onActivityResult with code 777.
			startActivityForResult(i, 777);
		}
	}

	public class LoginTwitterAsyncTaskAccess extends AsyncTask<Void, Void, AccessToken> {

		Context context;
		String oauthVerifier;
		private LoginTwitterAsyncTaskAccess(Context c, String oauthVerifier){
			context = c;
			this.oauthVerifier = oauthVerifier;
		}
		
		@Override
		protected AccessToken doInBackground(Void... params) {

			AccessToken accessToken = null;
			try {
				// The exchange depends on the request token held by the same static twitter
				// instance; a TwitterException leaves accessToken null, which onPostExecute treats
				// as no login.
				accessToken = twitter.getOAuthAccessToken(oauthVerifier);
			} catch (TwitterException e) {
			}

			return accessToken;
		}

		@Override
		protected void onPostExecute(AccessToken result) {
			super.onPostExecute(result);
			// The access token request failed; nothing to store
			if (result == null) {
				return;
			}

			final AccessToken accessToken = result;
			final String theToken = accessToken.getToken();
			final String theTokenSecret = accessToken.getTokenSecret();

			SharedPreferences prefs = getSharedPreferences("solidarityribbonprefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putString("oauth_token", theToken);
			editor.putString("oauth_token_secret", theTokenSecret);
			// twitter_logged is what onCreate and ListVotesAdapter later read to decide whether
			// the user is logged into Twitter.
			editor.putBoolean("twitter_logged", true);
			// commit writes synchronously, so the tokens are saved before the status update and
			// finish below.
			editor.commit();

			LogTwitterActivity.this.updateStatus();

			// Ends the login screen once the status update has been handed off; onActivityResult
			// never sees a second result from this flow.
			LogTwitterActivity.this.finish();
		}
	}
}
