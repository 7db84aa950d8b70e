package fja.geodiversion.solidarityribbon;

import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the ribbons that users proposed, with their votes, and lets the user vote for one.
 */
public class ViewAndVotePersonalRibbonsActivity extends WorldSolidarityActivity {
	private ListVotesAdapter adapter;
	private ArrayList<HashMap<String,String>> proposals;
	private QueryVotesStats qvs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_and_vote_personal_ribbons);

		proposals = new ArrayList<HashMap<String,String>>();
		this.adapter = new ListVotesAdapter(this, this.proposals);

		ListView list = (ListView) findViewById(R.id.votesList);
		list.setAdapter(this.adapter);

		// Milliseconds since the proposals were last fetched; 600000 ms is ten minutes.
		long interval = ( System.currentTimeMillis()  - SubApplication.time_votes_ribbons);

		// Reuse cached proposals if younger than ten minutes
		if ( SubApplication.votes == null || interval > 600000 ) {
			// The query shows its progress, then calls refresh() once the data is in, or abort()
			// if the server can't be reached.
			qvs = new QueryVotesStats(this);
			qvs.queryNow();
		} else { this.refresh(); }
	}

	@Override
	public void refresh() {
		// Cleared in place, because the adapter holds this very list. SubApplication.votes must be
		// loaded before this runs.
		this.proposals.clear();

		// codes_voted_ribbons is a ';'-terminated list, so ";12;" finds code 12 and not 112.
		String voted = ";" + getSharedPreferences("solidarityribbonprefs", MODE_PRIVATE).getString("codes_voted_ribbons", "");
		for (int i=0; i<SubApplication.votes.size(); i++) {
			// A copy, so the keys added below never reach the cached SubApplication.votes.
			HashMap<String,String> proposal = new HashMap<String,String>(SubApplication.votes.get(i));
			// internal_index keeps the proposal's position in SubApplication.votes.
			proposal.put("internal_index", String.valueOf(i));
			if (voted.contains(";" + proposal.get("idpro") + ";")) proposal.put("is_voted", "1");
			this.proposals.add(proposal);
		}

		this.adapter.notifyDataSetChanged();
	}
}
