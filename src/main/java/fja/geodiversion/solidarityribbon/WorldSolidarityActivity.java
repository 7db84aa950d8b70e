package fja.geodiversion.solidarityribbon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base of the screens that load their data from the server: the query shows its progress in
 * dialog, then calls refresh() with the new data, or abort() when the server can't be reached.
 */
public abstract class WorldSolidarityActivity extends Activity {
	ProgressDialog dialog;

	public abstract void refresh();

	public void abort(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.information));
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// Closing the dialog also closes the activity, since there are no stats to show.
				finish();
			}
		});
		builder.show();
	}

	/**
	 * One row per entry of votes, in its order: the entry's key under name, its share of all
	 * votes as percent_ribbon and its bar length against the largest count as percent_bar, each
	 * shown as at least 1.
	 */
	ArrayList<HashMap<String,String>> percentRows(TreeMap<String,String> votes, String name) {
		ArrayList<HashMap<String,String>> rows = new ArrayList<HashMap<String,String>>();
		double nvotes = 0;
		double max = 0;
		for (Map.Entry<String, String> entry : votes.entrySet() ) {
			double v = Double.valueOf(entry.getValue());
			if ( v > max ) {
				max = v;
			}
			nvotes += v;
		}
		for (Map.Entry<String, String> entry : votes.entrySet() ) {
			double vot_ribbon = Long.valueOf(entry.getValue());
			HashMap<String,String> row = new HashMap<String, String>();
			row.put(name, entry.getKey());
			row.put("percent_ribbon", String.valueOf(Math.max(1, Math.round( vot_ribbon / nvotes * 100))));
			row.put("percent_bar", String.valueOf(Math.max(1, Math.round( vot_ribbon / max * 100))));
			rows.add(row);
		}
		return rows;
	}
}
