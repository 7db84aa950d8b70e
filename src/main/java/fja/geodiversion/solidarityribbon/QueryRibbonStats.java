package fja.geodiversion.solidarityribbon;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that queries the ribbon stats from the server,
 * parses them and stores them in SubApplication.global_stats, indexed by ribbon code
 */
public class QueryRibbonStats {

	/**
	 * Held as the shared base type so the dialog, refresh and abort members can be reached from
	 * either constructor's activity.
	 */
	WorldSolidarityActivity activity;
	/**
	 * Retry delay in milliseconds, doubled after each failed attempt; with the 16000 cap the
	 * retries wait 2000, 4000 and 8000 ms before giving up.
	 */
	int DELAY_RETRY = 2000;

	public QueryRibbonStats(WorldSolidarityCauseStateActivity activity) {
		this.activity = activity;
	}

	public QueryRibbonStats(WorldSolidarityCountryStateActivity activity) {
		this.activity = activity;
	}

	public void queryNow() {
		queryInBackground();
	}

	/**
	 * Runs once per attempt; the dialog is created only when none is showing, so retries reuse the
	 * same dialog.
	 */
	private void queryInBackground() {
		// Display the progress dialog while query is running
		if(activity.dialog==null) {
			activity.dialog = new ProgressDialog(activity);
			activity.dialog.setMessage(activity.getResources().getString(R.string.retrieving_stats));
			activity.dialog.show();
		}

		AsyncTask<Void, Void, String> mytask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params)   {
				// Null means "retry": it is returned for a null response and for IOException or
				// URISyntaxException.
				String r=null;
				try {
					HttpClient httpclient = new DefaultHttpClient();
					// Allows 3000 ms to connect and 10000 ms waiting for data before an
					// IOException triggers a retry.
					httpclient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 3000);
					httpclient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 10000);
					HttpGet request = new HttpGet();
					request.setURI(new URI(System.getProperty("app_server", "https://app-server.example")+"/querystats2.json"));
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
				// The "\\A" delimiter matches only at input start, so one next() call returns the
				// whole body; an empty body yields "".
				java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
				return s.hasNext() ? s.next() : "";
			}

			@Override
			protected void onPostExecute(String r) { 
				// onPostExecute runs on the UI thread, so the dialog and activity can be touched
				// here.
				if(r==null) {
					// Retry querying again the server in DELAY_RETRY milliseconds
					if (DELAY_RETRY < 16000) {
						Timer timerRetry;
						timerRetry = new Timer();
						timerRetry.schedule(new TimerTask() {
							@Override
							public void run() {
								timerRetry.cancel();
								// TimerTask runs on the Timer's own thread, so the new AsyncTask
								// and dialog check start from that thread.
								queryInBackground();
							}
						}, DELAY_RETRY);
						// Doubled after scheduling, so the first retry waits 2000 ms; once it
						// reaches 16000 the next failure aborts instead.
						DELAY_RETRY = DELAY_RETRY << 1; // Double time to next query
					} else {
						if (activity.dialog!=null) {
							activity.dialog.dismiss();
							activity.dialog = null;
						}
						activity.abort(activity.getResources().getString(R.string.server_ko));
					}
				} else { 
					// Parsed before refresh so the activity redraws from the new global_stats.
					parseRibbonStats(r);
					if (activity.dialog!=null) {
						activity.dialog.dismiss();
						activity.dialog = null;
					}
					// A body that could not be parsed leaves no stats, and is told as a server failure.
					if (SubApplication.global_stats == null) activity.abort(activity.getResources().getString(R.string.server_ko));
					else activity.refresh();
				}
			}

		};
		mytask.execute(null, null, null);
	}

	/**
	 * 
	 * @param r String whose format is
	 *  {
	 *  	"cod_ribbon_1": {"countryname": "votes", ...},
	 *  	...
	 *  	"cod_ribbon_n": {"countryname": "votes", ...}
	 *  }
	 *  
	 */
	private void parseRibbonStats(String r) {

		Ribbons ribbons = new Ribbons();

		// Replaced before parsing; malformed JSON leaves no stats (null) rather than the previous
		// ones.
		SubApplication.global_stats = new ArrayList<>();
		SubApplication.time_update_stats = System.currentTimeMillis();

		// Cargar las estadisticas en formato <k,v> donde
		// k es el cod_ribbon y
		// v es <k,v> : name country & nº votes de cada país
		try {
			JSONObject jo = new JSONObject(r);
			// Ribbon codes start at 1, so one more position is needed
			for (int i=0; i<ribbons.colors.length+1; i++) SubApplication.global_stats.add(i,null); 


			// // //  Global stats
			for (int cod_ribbon=0;cod_ribbon<ribbons.colors.length;cod_ribbon++) {
				// Missing ribbon codes keep a null slot, which readers must treat as "no votes".
				if (jo.has(ribbons.colors[cod_ribbon])) {
					HashMap<String,String> votes = new HashMap<String,String>();
					JSONObject countries = jo.getJSONObject(ribbons.colors[cod_ribbon]);
					// The inner while already visits every key; this outer loop only repeats the
					// same puts countries.length() times.
					for (int c=0; c<countries.length(); c++) {
						Iterator<String> ic = countries.keys();
						while(ic.hasNext()) {
							String country = ic.next();
							String vote = countries.getString(country);
							votes.put(country,vote);
						}
					}
					// Indexed by the numeric code, not the array position; code "1" lands in slot
					// 1, slot 0 stays null.
					SubApplication.global_stats.set(Integer.valueOf(ribbons.colors[cod_ribbon]), votes);
				} else {
					SubApplication.global_stats.set(Integer.valueOf(ribbons.colors[cod_ribbon]), null);
				}
			}


		} catch (JSONException e) { SubApplication.global_stats = null; }


	}

}
