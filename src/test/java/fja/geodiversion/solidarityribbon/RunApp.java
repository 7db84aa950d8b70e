/*
 * Boots the app through its launcher entry under Robolectric, with AppServerStub loaded from the
 * seed file and TwitterStub running. It then prints every visible text on the first screen and
 * renders the decor view into a PNG. Both server settings get the same URL because that one server
 * answers the paths of both.
 */
package fja.geodiversion.solidarityribbon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.AppServerStub;
import stubs.TwitterStub;

/**
 * The start, not a test: with the stand-in servers of stubs/ on 127.0.0.1, launches the app as
 * Android's launcher would under Robolectric, prints the texts on its home screen and writes the
 * screenshot target/home.png. Run it with mvn test -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void start() throws Exception {
		AppServerStub server = new AppServerStub("stubs/servers/seed.tsv");
		System.setProperty("votes_server", server.url());
		System.setProperty("app_server", server.url());
		// Started before the app runs, because twitter4j reads the properties that start() sets
		// only when its first TwitterFactory is made.
		TwitterStub.start();

		Context context = RuntimeEnvironment.getApplication();
		// The manifest's launcher intent names the activity class, so the same entry point is used
		// as on a device.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity home = Robolectric.buildActivity(start, launch).setup().get();
		// Runs the tasks posted to the main looper during start-up so the screen has settled
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = home.getWindow().getDecorView();
		System.out.println("== " + home.getTitle());
		print(screen);
		// The bitmap takes the decor view's laid-out size; NATIVE graphics mode is what makes draw
		// produce real pixels.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: target/home.png");
		server.stop();
	}

	private static void print(View view) {
		// A view that is not VISIBLE is skipped together with all its children, so hidden or gone
		// layouts print nothing.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
