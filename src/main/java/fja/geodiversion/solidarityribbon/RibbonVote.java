/*
 * Sends one vote for a proposal to the server and, once it is accepted, records it locally and
 * refreshes the owning activity. The constructor stores the user key, the proposal id and the
 * position of that proposal in SubApplication.votes; queryNow runs an AsyncTask that POSTs the
 * vote and retries with a doubling delay on failure. On success onPostExecute appends the id to
 * the voted list in shared preferences, bumps the cached vote count, posts a tweet for registered
 * users and calls refresh.
 */
package fja.geodiversion.solidarityribbon;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RibbonVote {
	ViewAndVotePersonalRibbonsActivity activity;
	String proposal;
	String ukey;
	/**
	 * Retry delay in milliseconds: failures wait 2000, 4000 and 8000 ms before resending, and the
	 * failure after that aborts with the server error message.
	 */
	int DELAY_RETRY = 2000;
	int i_subapp;
	
	public RibbonVote(ViewAndVotePersonalRibbonsActivity activity, String idpro, String _ukey, String _i) {
		this.activity = activity;
		this.proposal = idpro;
		this.ukey = _ukey;
		// _i must be a decimal integer string or NumberFormatException is thrown; it is the index
		// of the voted proposal in SubApplication.votes, whose entry is updated after a successful
		// vote.
		this.i_subapp = Integer.valueOf(_i);
	}
		
	public void queryNow() {
		queryInBackground();
	}
	
	private void queryInBackground() {
		// Display the progress dialog while query is running
		if(activity.dialog==null) {
			activity.dialog = new ProgressDialog(activity);
			activity.dialog.setMessage(activity.getResources().getString(R.string.sending_vote));
			activity.dialog.show();
		}
		AsyncTask<Void, Void, String> mytask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params)   {
				String r=null;
				try {
					HttpParams httpParameters = new BasicHttpParams();
					// Connection attempts give up after 3 seconds and reads after 10 seconds; both
					// raise IOException, which leads to a retry.
					HttpConnectionParams.setConnectionTimeout(httpParameters,3000); 
					HttpConnectionParams.setSoTimeout(httpParameters,10000); 
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					HttpPost request = new HttpPost();
					String page="/vote_ribbon.php";
					request.setURI(new URI(System.getProperty("app_server", "https://app-server.example")+page));
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
					nameValuePairs.add(new BasicNameValuePair("key", ukey));
					nameValuePairs.add(new BasicNameValuePair("idpro", proposal));
					// The form body holds key and idpro URL-encoded as UTF-8; each retry resends
					// the same pair.
					request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					HttpResponse response=httpclient.execute(request);
					// Only a 200 answer whose body carries no error counts as success.
					if(response!=null && response.getStatusLine().getStatusCode()==200
							&& !convertStreamToString(response.getEntity().getContent()).contains("Error"))
						r = "OK";
					else 
						r=null;
					// Releases the client's connections once a response was handled; this step is
					// reached only when no exception was thrown.
					httpclient.getConnectionManager().shutdown();
				}
				catch(IOException e) { r=null; }
				catch(URISyntaxException e) { r=null; }
				return r;
			}

			private String convertStreamToString(java.io.InputStream is) {
				java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
				return s.hasNext() ? s.next() : "";
			}

			@Override
			protected void onPostExecute(String r) { 
				if(r==null) {
					// Retry querying again the server in DELAY_RETRY milliseconds
					if (DELAY_RETRY < 16000) {
						Timer timerRetry;
						timerRetry = new Timer();
						timerRetry.schedule(new TimerTask() {
							@Override
							public void run() {
								timerRetry.cancel();
								queryInBackground();
							}
						}, DELAY_RETRY);
						DELAY_RETRY = DELAY_RETRY << 1; // Double time to next query
					} else {
						if (activity.dialog!=null) {
							activity.dialog.dismiss();
							activity.dialog = null;
						}
						activity.abort(activity.getResources().getString(R.string.server_ko));
					}
				} else { 
					if (activity.dialog!=null) {
						activity.dialog.dismiss();
						activity.dialog = null;
					}
					// Get our preferences from the shared preferences
					SharedPreferences prefs;
					prefs = activity.getSharedPreferences("solidarityribbonprefs",activity.MODE_PRIVATE);
					// Record the new vote in the preferences
					String proposals = prefs.getString("codes_voted_ribbons","");
					// Voted codes are kept as one semicolon-terminated string, e.g. "12;" becomes
					// "12;34;" after voting for proposal 34.
					proposals += proposal+";";
					SharedPreferences.Editor ed = prefs.edit();
					ed.putString("codes_voted_ribbons", proposals);
					// Update the total votes number
					int v = Integer.valueOf(SubApplication.votes.get(i_subapp).get("votes"));
					v++;
					SubApplication.votes.get(i_subapp).put("votes",String.valueOf(v));
					// commit writes both the voted list and nothing else to storage synchronously,
					// after the in-memory count has already changed.
					ed.commit();
					// Call to Twitter tweet sending
					if (!prefs.getString("is_registered", "0").equals("0")) {
						UpdateTwitterStatus udt = new UpdateTwitterStatus(activity);
						String msg = activity.getResources().getString(R.string.tweet2);
						// String.replace swaps every "?" in the tweet2 template for the proposal
						// text wrapped in single quotes.
						msg = msg.replace("?", "'"+SubApplication.votes.get(i_subapp).get("proposal")+"'");
						udt.execute(msg);
					}
					// And finally refresh the output list 
					activity.refresh();
				}
			}

		};
		mytask.execute(null, null, null);
	}

}
