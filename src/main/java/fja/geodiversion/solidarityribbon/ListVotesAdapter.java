/*
 * Fills the list of proposed ribbons with their country flag, proposal text, vote count and a vote
 * control whose look depends on the proposal's state. Rows are recycled through ViewHolder, which
 * also serves as the click listener for the vote area. Clicking asks for confirmation; on OK it
 * submits a RibbonVote built from the proposal and the stored key, and, if the user is logged into
 * Twitter, posts a tweet naming the proposal through UpdateTwitterStatus.
 */
package fja.geodiversion.solidarityribbon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ListVotesAdapter extends BaseAdapter {

	/**
	 * Static and overwritten by every constructor call, so all instances use the inflater from the
	 * most recent activity.
	 */
	private static LayoutInflater inflater = null;
	private ViewAndVotePersonalRibbonsActivity activity;
	private ArrayList<HashMap<String, String>> data;

	/**
	 * Caches a row's views so recycled rows skip findViewById, and holds the proposal currently
	 * bound to that row so a click acts on it.
	 */
	static class ViewHolder implements View.OnClickListener {
		ViewAndVotePersonalRibbonsActivity ctx;
		HashMap<String, String> proposal;
		TextView textCountVotes;
		TextView textProposal;
		TextView textStatusVotation;
		TextView textVote;
		LinearLayout linearVote;
		ImageView imageVote;
		ImageView imageFlag;
		TextView countryName;

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(ctx.getResources().getString(R.string.information));
			builder.setMessage(ctx.getResources().getString(R.string.sure_join_buzz));
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			// Runs only on OK; the No button just cancels the dialog.
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
							// The key preference defaults to an empty string when absent, and that
							// value still goes into the vote.
							SharedPreferences prefs = ctx.getSharedPreferences("solidarityribbonprefs", Context.MODE_PRIVATE);
							RibbonVote bv = new RibbonVote(ctx,
									proposal.get("idpro"),
									prefs.getString("key", ""),
									proposal.get("internal_index"));
							bv.queryNow();
							// The tweet is attempted only after queryNow has been called, and only
							// when LogTwitterActivity has stored twitter_logged as true.
							boolean twitter_logged = prefs.getBoolean("twitter_logged",false);
							if (twitter_logged) {
								UpdateTwitterStatus uts = new UpdateTwitterStatus(ctx);
								String st = ctx.getResources().getString(R.string.tweet2);
								// Every "?" in the tweet2 string is replaced by the proposal text
								// wrapped in single quotes.
								st = st.replace("?","'" + proposal.get("proposal") + "'");
								uts.execute(st);
							}
							dialog.cancel();
						}
					});
			builder.show();
		}
	}

	public ListVotesAdapter(ViewAndVotePersonalRibbonsActivity a,
			ArrayList<HashMap<String, String>> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * When convertView is given, the holder set by setTag on first inflation is reused, so every
	 * field below must be rebound for the current position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder viewHolder;

		HashMap<String, String> proposal = data.get(position);

		if (convertView == null) {
			viewHolder = new ViewHolder();
			vi = inflater.inflate(R.layout.list_row_ribbons_proposed, null);
			viewHolder.textCountVotes = (TextView) vi
					.findViewById(R.id.textCountVotes);
			viewHolder.textProposal = (TextView) vi
					.findViewById(R.id.textProposal);
			viewHolder.textStatusVotation = (TextView) vi
					.findViewById(R.id.textStatusVotation);
			viewHolder.textVote = (TextView) vi.findViewById(R.id.textVote);
			viewHolder.imageVote = (ImageView) vi.findViewById(R.id.imageVote);
			viewHolder.linearVote = (LinearLayout) vi
					.findViewById(R.id.linearVote);
			viewHolder.imageFlag = (ImageView) vi.findViewById(R.id.imageFlag);
			viewHolder.countryName = (TextView) vi
					.findViewById(R.id.countryName);

			vi.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) vi.getTag();

		String cnt = proposal.get("country");
		viewHolder.countryName.setText(cnt);
		// Derives the flag drawable name: "Costa Rica" becomes "costa_rica", and a name with
		// parentheses such as "Congo (Kinshasa)" becomes "congo_kinshasa".
		String country_drawable = cnt.replace(" ", "_").replace("-", "_")
				.replace("(", "").replace(")", "").toLowerCase();
		int resId = activity.getResources().getIdentifier(country_drawable,
				"drawable", activity.getPackageName());
		viewHolder.imageFlag.setImageResource(resId);

		// Updated on each bind so a recycled row votes for its current proposal, not the one it
		// showed before.
		viewHolder.proposal = proposal;
		// Cleared first so a recycled row that was votable does not stay clickable when it now
		// shows the user's own or an already voted proposal.
		viewHolder.linearVote.setOnClickListener(null);

		// The two flags are checked by key presence, not value, and is_proposed wins when both
		// exist.
		if (proposal.containsKey("is_proposed")) {
			viewHolder.textVote.setText(activity.getResources().getString(
					R.string.is_yours));
			viewHolder.textVote.setTextColor(Color.RED);
			viewHolder.textVote.setBackgroundColor(Color.TRANSPARENT);

			resId = activity.getResources().getIdentifier("key2", "drawable",
					activity.getPackageName());
			viewHolder.imageVote.setImageResource(resId);
			viewHolder.imageVote.setBackgroundColor(Color.BLACK);
		} else if (proposal.containsKey("is_voted")) {
			viewHolder.textVote.setText(activity.getResources().getString(
					R.string.already_voted));
			viewHolder.textVote.setTextColor(Color.GREEN);
			viewHolder.textVote.setBackgroundColor(Color.BLACK);

			resId = activity.getResources().getIdentifier("check", "drawable",
					activity.getPackageName());
			viewHolder.imageVote.setImageResource(resId);
			viewHolder.imageVote.setBackgroundColor(Color.BLACK);
		} else {
			// ctx is set only in this branch, which is also the only branch that attaches the
			// click listener, so onClick always has a context.
			viewHolder.ctx = activity;
			viewHolder.linearVote.setOnClickListener(viewHolder);

			viewHolder
					.textVote
					.setText(activity.getResources().getString(R.string.join_buzz));
			viewHolder.textVote.setTextColor(Color.rgb(0x44, 0x44, 0x44));
			viewHolder.textVote.setBackgroundColor(Color.TRANSPARENT);

			resId = activity.getResources().getIdentifier("add_proposal",
					"drawable", activity.getPackageName());
			viewHolder.imageVote.setImageResource(resId);
			viewHolder.imageVote.setBackgroundColor(Color.TRANSPARENT);
		}

		// votes must be an integer string or Integer.valueOf throws NumberFormatException.
		int v = Integer.valueOf(proposal.get("votes"));
		String s = "";
		// Only counts above 1 get the plural "s", so 0 and 1 both use the singular vote string.
		if (v > 1)
			s = "s";
		viewHolder.textCountVotes.setText(proposal.get("votes") + " "
				+ activity.getResources().getString(R.string.vote) + s);
		viewHolder.textProposal.setText(proposal.get("proposal"));

		String msg = activity.getResources().getString(R.string.voting);
		viewHolder.textStatusVotation.setText(msg);

		return vi;
	}

}
