/*
 * Checks picking a ribbon through a search on the selection and gallery screens. A first pick
 * saves the ribbon settings, makes a key and starts SenderIntentService with REGISTER. Once
 * is_registered is "1", the next pick starts a VOTE with the same key. The gallery test blocks the
 * save folder with a plain file to show that a failed save gives no success toast and no
 * broadcast.
 */
package fja.geodiversion.solidarityribbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SelectRibbonsTest extends AppTest {

	@Test
	public void pickingAfterASearchSavesThatRibbonAndRegistersThenVotes() throws Exception {
		// Set true first so the later assertion shows that a pick turns it off.
		prefs.edit().putBoolean("calendar_active", true).commit();
		SelectRibbonsActivity select = Robolectric.buildActivity(SelectRibbonsActivity.class).setup().get();
		searchAndTap(select, "cancer");

		assertEquals("14", prefs.getString("ribbon_color", null));
		assertEquals("Cancer", prefs.getString("ribbon_for", null));
		assertEquals("pink_ribbon", prefs.getString("drawable_ribbon", null));
		assertFalse(prefs.getBoolean("calendar_active", true));
		assertTrue(select.isFinishing());
		Intent register = nextStartedService();
		assertEquals("REGISTER", register.getStringExtra("CMD"));
		assertEquals("14", register.getStringExtra("ribbon_color"));
		String key = prefs.getString("key", "");
		// The key is "2_" followed by fifteen capital letters; it is made on the first pick and
		// reused by the vote below.
		assertTrue(key.matches("2_[A-Z]{15}"));
		assertEquals(key, register.getStringExtra("key"));

		// With is_registered set, the same kind of pick now sends VOTE rather than REGISTER.
		prefs.edit().putString("is_registered", "1").commit();
		searchAndTap(Robolectric.buildActivity(SelectRibbonsActivity.class).setup().get(), "aids");
		Intent vote = nextStartedService();
		assertEquals("VOTE", vote.getStringExtra("CMD"));
		assertEquals("3", vote.getStringExtra("ribbon_color"));
		assertEquals(key, vote.getStringExtra("key"));
	}

	@Test
	public void galleryTapAfterASearchSavesThatRibbonsPng() throws Exception {
		// While a file stands where the folder goes, nothing can be saved, and nothing is said to be.
		File folder = new File(Environment.getExternalStorageDirectory(), "GeoSolidarityRibbons");
		// The parent folder has to exist for createNewFile to succeed.
		folder.getParentFile().mkdirs();
		assertTrue(folder.createNewFile());
		RibbonsToGalleryActivity gallery = Robolectric.buildActivity(RibbonsToGalleryActivity.class).setup().get();
		searchAndTap(gallery, "autism");
		assertNotEquals(gallery.getString(R.string.ribbon_downloaded), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(gallery.getApplication()).getBroadcastIntents().isEmpty());

		assertTrue(folder.delete());
		((ListView) gallery.findViewById(R.id.colorsList)).performItemClick(null, 0, 0);
		assertEquals(gallery.getString(R.string.ribbon_downloaded), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(folder, "autism_ribbon.png").length() > 0);
		assertFalse(new File(folder, "white_ribbon.png").exists());
	}
}
