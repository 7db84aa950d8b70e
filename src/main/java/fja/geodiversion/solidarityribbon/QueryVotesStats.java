/*
 * Fetches the list of personal ribbon proposals with their vote counts from the server off the UI
 * thread, parses it into SubApplication.votes, then tells the owning activity to refresh or abort.
 * queryNow starts queryInBackground, which shows a progress dialog and runs an AsyncTask:
 * doInBackground does the HTTP GET, and onPostExecute either schedules a retry with a doubling
 * delay or hands the body to parseVotesStats. The activity's dialog field is shared state: it is
 * created only when null and cleared when dismissed, so all retries reuse one dialog.
 */
package fja.geodiversion.solidarityribbon;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.Html;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryVotesStats {

		ViewAndVotePersonalRibbonsActivity activity;
		/**
		 * Delay in milliseconds before the next retry, doubled after each failure, so retries wait
		 * 2000, 4000 and 8000 ms; once it reaches 16000 the next failure aborts, giving four
		 * attempts in all on a fresh instance.
		 */
		int DELAY_RETRY = 2000;
		
		public QueryVotesStats(ViewAndVotePersonalRibbonsActivity activity) {
			this.activity = activity;
		}
		
		public void queryNow() {
			queryInBackground();
		}
		
		private void queryInBackground() {
			// Display the progress dialog while query is running
			if(activity.dialog==null) {
				activity.dialog = new ProgressDialog(activity);
				activity.dialog.setMessage(activity.getResources().getString(R.string.retrieving_stats));
				activity.dialog.show();
			}
			
			// A null result stands for a network failure; any non-null body goes to the parser
			// whatever the HTTP status, since the status code is not checked here.
			AsyncTask<Void, Void, String> mytask = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params)   {
					String r=null;
					try {
						HttpClient httpclient = new DefaultHttpClient();
						httpclient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 3000);
						httpclient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 10000);
						HttpGet request = new HttpGet();
						// The server base comes from the app_server system property, falling back
						// to the built-in default; a malformed result raises URISyntaxException,
						// which is handled like a network failure and retried.
						request.setURI(new URI(System.getProperty("app_server", "https://app-server.example")+"/votes.json"));
						HttpResponse response=httpclient.execute(request);
						if(response!=null) 
							r = convertStreamToString(response.getEntity().getContent());
						else 
							r=null;
					}
					catch(IOException e) { r=null; }
					catch(URISyntaxException e) { r=null; }
					return r;
				}

				private String convertStreamToString(java.io.InputStream is) {
					// The \A delimiter matches only at the start of input, so the whole stream is
					// read as one token; an empty body gives "", which then fails JSON parsing and
					// leads to abort.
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
							// The task runs on the timer's own thread; cancel ends that timer
							// after this single run, and queryInBackground starts a new AsyncTask
							// while the dialog is still showing.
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
						parseVotesStats(r);
						if (activity.dialog!=null) {
							activity.dialog.dismiss();
							activity.dialog = null;
						}
						// A body that could not be parsed leaves no list, and is told as a server failure.
						if (SubApplication.votes == null) activity.abort(activity.getResources().getString(R.string.server_ko));
						else activity.refresh();
					}
				}

			};
			mytask.execute(null, null, null);
		}

		/**
		 * 
		 * @param r String whose format is
		 *  [
		 *  	{"idpro": "nnnn", "proposal": "texto", "votes": "n", "country": "..."},
		 *  	...
		 *  ]
		 *  
		 */
		private void parseVotesStats(String r) {

			Ribbons ribbons = new Ribbons();

			// Cleared before parsing; a JSONException leaves no list (null), not the entries added
			// before the bad element.
			SubApplication.votes = new ArrayList<HashMap<String, String>>();
			SubApplication.time_votes_ribbons = System.currentTimeMillis();

			try {
				// Every array element must carry all four fields; a single missing or non-object
				// element throws JSONException and the whole list becomes null.
				JSONArray jo = new JSONArray(r);
				
				// // //  Personal stats
				for (int i=0;i<jo.length();i++) {
					JSONObject job = jo.getJSONObject(i);
					String idpro  = job.getString("idpro");
					// Unescaped twice, so text that was HTML-encoded twice, such as "&amp;amp;",
					// ends up as plain "&".
					String txt_pro = Html.fromHtml(Html.fromHtml(job.getString("proposal")).toString()).toString();
					String votes = job.getString("votes");
					String country = job.getString("country");
					// Each entry keeps the fields under the JSON key names; RibbonVote later reads
					// and rewrites the "votes" value of an entry by its position in this list.
					HashMap<String,String> hm = new HashMap<String,String>();
					hm.put("idpro", idpro);
					hm.put("proposal", txt_pro);
					hm.put("votes", votes);
					hm.put("country", country);
					SubApplication.votes.add(hm);
				}
	
			} catch (JSONException e) { SubApplication.votes = null; }


		}

	}
