/*
 * Sends a user's registration or vote to the votes server on a background worker, retrying with
 * growing delays. onHandleIntent copies the key, ribbon code and command from the intent into
 * fields, and vote() posts them through registerOrVote(). A failed post schedules a Timer that
 * restores those fields and calls vote() again. The fields are therefore shared between the worker
 * thread and the timer threads, and are touched only while holding the service's monitor. A
 * successful registration sets is_registered to 1 in the shared preferences.
 */
package fja.geodiversion.solidarityribbon;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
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

public class SenderIntentService extends IntentService {
	String ukey;
	String cod_ribbon;
	/**
	 * Wait before the next retry, in milliseconds. It doubles after each failure, and retrying
	 * stops once it reaches 16000.
	 */
	int DELAY_RETRY=2000; //2 seconds
	boolean register;
	
	public SenderIntentService() {
		super("SenderIntentService");
	}

	@Override
	protected synchronized void onHandleIntent(Intent intent) {
		ukey=intent.getStringExtra("key");
		cod_ribbon=intent.getStringExtra("ribbon_color");
		// Each new intent starts its own backoff from 2 seconds.
		DELAY_RETRY=2000;
		
		// A CMD other than REGISTER or VOTE does nothing.
		if (intent.getStringExtra("CMD").equals("REGISTER")) {
			register=true;
			vote();
		}
		if (intent.getStringExtra("CMD").equals("VOTE")) {
			register=false;
			vote();
		}
	}
	
	private void vote()	{
		String r=registerOrVote()   ;

		if (r==null) {
			// Retry trace: failures wait 2, then 4, then 8 seconds. The fourth failure sees 16000
			// and gives up, so at most four posts are made.
			if (DELAY_RETRY<16000) {
				// The retry restores this request's key, ribbon, page and next delay, which a
				// later intent may have changed meanwhile.
				final String key=ukey, color=cod_ribbon;
				final boolean reg=register;
				final int delay=DELAY_RETRY<<1;
				Timer timerRetry = new Timer();
				timerRetry.schedule(new TimerTask() {
			        @Override
			        public void run() {
			        	// Cancelling the one-shot timer ends its thread once this task returns.
			        	timerRetry.cancel();
			        	synchronized (SenderIntentService.this) {
			        		ukey=key; cod_ribbon=color; register=reg; DELAY_RETRY=delay;
			        		vote();
			        	}
			        }    
			   },DELAY_RETRY);
				DELAY_RETRY<<=1;
			}
		} else {
			//FINISH!!
			if (register) {
				// Only a successful REGISTER sets the flag, which makes the selection screen send
				// VOTE on later taps.
				SharedPreferences prefs = getSharedPreferences("solidarityribbonprefs",MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("is_registered", "1");
				editor.commit();
			}
		}

	}
	
	
	//return server message, otherwise null (retry) 
	private String registerOrVote () {
		String r=null;
		try {
			//Timeout 3 seconds to connect and 10 seconds for receive
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			
			
			HttpPost request=new HttpPost();
			String page; 
			if (register) {
				page="/register2.php";
			} else {
				page="/vote2.php";
			}
			// The base URL comes from the votes_server system property, or from the built-in
			// default when that property is unset.
			request.setURI(new URI(System.getProperty("votes_server", "http://votes.example")+page));
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("key",ukey));
            nameValuePairs.add(new BasicNameValuePair("ribbon_color",cod_ribbon));

            // Both fields are sent as a UTF-8 form body.
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
            
            HttpResponse response=httpclient.execute(request);
	
            if (response!=null) {
            	Header hd=response.getFirstHeader("MsgSolidarityRibbon");
            	if (hd!=null) {
            		r=response.getFirstHeader("MsgSolidarityRibbon").getValue();
            		// Success needs the MsgSolidarityRibbon response header. A missing header, or
            		// a value containing "Error", counts as failure and returns null, which
            		// triggers a retry.
            		if (r.contains("Error")) r=null;
            	} else 
            		r=null;
				
            } else
            	r=null;
            httpclient.getConnectionManager().shutdown();
			
		} catch (IOException | URISyntaxException e) {
			r=null;
		}
		return r;
	}

}
