/*
 * Abstract base for the Robolectric tests. Before each test it starts a new AppServerStub from the
 * seed file and points the votes_server and app_server properties at it. It also clears the
 * SubApplication caches and opens the app's preferences file. The Twitter stub is started once and
 * shared. Helpers pump the main looper while waiting, run a started service in place, search and
 * tap a ribbon list, and call the stub server over HTTP.
 */
package fja.geodiversion.solidarityribbon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppServerStub;
import stubs.TwitterStub;

/** Starts a fresh app server stand-in for each test and the Twitter stand-in once. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Static, so one Twitter stub serves every test in the run; only the app server is restarted
	 * per test.
	 */
	static TwitterStub twitter;
	AppServerStub server;
	SharedPreferences prefs;

	@Before
	public void startServers() throws IOException {
		server = new AppServerStub("stubs/servers/seed.tsv");
		// Both properties point at the same fresh server, so each test sees the seed data and
		// nothing an earlier test wrote.
		System.setProperty("votes_server", server.url());
		System.setProperty("app_server", server.url());
		if (twitter == null) twitter = TwitterStub.start();
		// Clearing the cached stats and votes makes the screens query the server instead of
		// reusing another test's data within their ten-minute window.
		SubApplication.global_stats = null;
		SubApplication.votes = null;
		// Mode 0 is MODE_PRIVATE, with the same file name the app uses.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("solidarityribbonprefs", 0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs what the main looper has due until done holds, for up to 30 seconds. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 600 rounds of 50 ms give the 30 seconds. Idling the main looper each round lets posted
		// work, such as filter results, run.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Runs a service that the app started, as Android would. */
	static void runService(Intent intent) {
		// Calls onHandleIntent directly on the test thread, so the service's work is finished when
		// this returns.
		Robolectric.buildIntentService(SenderIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	static Intent nextStartedService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** Types text into the search box of a ribbon list, then taps the first row it shows. */
	static void searchAndTap(Activity activity, String text) throws InterruptedException {
		ListView list = activity.findViewById(R.id.colorsList);
		int all = list.getAdapter().getCount();
		((EditText) activity.findViewById(R.id.searchText)).setText(text);
		// The count must drop below the full count, so text that matches every row fails after 30
		// seconds.
		waitFor(() -> list.getAdapter().getCount() < all);
		list.performItemClick(null, 0, 0);
	}

	String http(String path, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
			if (form != null) {
				// setDoOutput makes HttpURLConnection send a POST with the form as its body; a
				// null form sends a GET.
				c.setDoOutput(true);
				try (OutputStream os = c.getOutputStream()) {
					os.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream is = c.getInputStream()) {
				return new String(is.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			// getInputStream throws for error statuses, so those also come out as
			// UncheckedIOException.
			throw new UncheckedIOException(e);
		}
	}
}
