/*
 * Drives the personal-ribbon proposals screen against the app server that the inherited setup
 * provides. The home screen opens it only for a registered user, and it lists the server's
 * proposals. A confirmed vote goes to the server, is appended to the codes_voted_ribbons setting
 * and updates its row. The second test presets SubApplication's cached list and time so the screen
 * lists a proposal the server never held, then checks that a refused vote changes neither the
 * setting nor the cached count.
 */
package fja.geodiversion.solidarityribbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PersonalRibbonsTest extends AppTest {

	/**
	 * Reads the shown text of the TextView with the given id inside one list row.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void proposalsAreListedAndAVoteRaisesItsCountAndMarksItVoted() throws Exception {
		// is_registered "1" is what lets viewPersonalsRibbons start the list, as the last test
		// shows by leaving it out.
		prefs.edit().putString("is_registered", "1").putString("key", "2_SEEDKEYAAAAAAAA").commit();
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.viewPersonalsRibbons(null);
		ViewAndVotePersonalRibbonsActivity proposals = Robolectric.buildActivity(ViewAndVotePersonalRibbonsActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		ListView list = proposals.findViewById(R.id.votesList);
		// The proposals arrive asynchronously, so the test waits until both rows are in the
		// adapter.
		waitFor(() -> list.getCount() == 2);
		// Row 1 is built fresh from the adapter; its count uses the singular form for one vote ("1
		// vote") and row 0 the plural for four.
		View bikes = list.getAdapter().getView(1, null, list);
		assertEquals("Free bikes in every town", text(bikes, R.id.textProposal));
		assertEquals("1 vote", text(bikes, R.id.textCountVotes));
		assertEquals("4 votes", text(list.getAdapter().getView(0, null, list), R.id.textCountVotes));

		bikes.findViewById(R.id.linearVote).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The voted idpro is stored followed by a semicolon, so one vote for idpro 2 leaves
		// exactly "2;".
		waitFor(() -> prefs.getString("codes_voted_ribbons", "").equals("2;"));
		// The server's count for idpro 2 went from 1 to 2, since vote_ribbon.php adds one to the
		// proposal whose idpro matches.
		assertTrue(http("/votes.json", null).contains("\"idpro\":\"2\",\"proposal\":\"Free bikes in every town\",\"votes\":\"2\""));
		// The earlier row view was built before the vote, so a new one is taken to see the updated
		// count and label.
		bikes = list.getAdapter().getView(1, null, list);
		assertEquals("2 votes", text(bikes, R.id.textCountVotes));
		assertEquals(proposals.getString(R.string.already_voted), text(bikes, R.id.textVote));
	}

	@Test
	public void aVoteThatTheServerRefusesIsNotRecorded() throws Exception {
		prefs.edit().putString("is_registered", "1").putString("key", "2_SEEDKEYAAAAAAAA").commit();
		// Listed less than ten minutes ago, and gone from the server since.
		SubApplication.votes = new ArrayList<>(List.of(new HashMap<>(Map.of("idpro", "9", "proposal", "Gone", "votes", "3", "country", "Spain"))));
		SubApplication.time_votes_ribbons = System.currentTimeMillis();
		ViewAndVotePersonalRibbonsActivity proposals = Robolectric.buildActivity(ViewAndVotePersonalRibbonsActivity.class).setup().get();
		ListView list = proposals.findViewById(R.id.votesList);
		list.getAdapter().getView(0, null, list).findViewById(R.id.linearVote).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// vote_ribbon.php answers an unknown idpro with its error header, which the screen shows
		// as the server_ko dialog.
		waitFor(() -> proposals.getString(R.string.server_ko).equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals("", prefs.getString("codes_voted_ribbons", ""));
		// The refused vote leaves the cached count at "3" instead of adding one.
		assertEquals("3", SubApplication.votes.get(0).get("votes"));
	}

	@Test
	public void anUnregisteredUserIsToldToPickARibbonFirst() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.viewPersonalsRibbons(null);
		assertEquals(home.getString(R.string.you_must_select), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
