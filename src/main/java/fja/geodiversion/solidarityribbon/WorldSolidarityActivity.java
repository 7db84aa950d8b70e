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
	 * One row per cause with votes in country (in every country for null), most votes first: its
	 * ribbon_color, drawable_ribbon, ribbon_for and description, its share of all those votes as
	 * percent_ribbon and its bar length against the leading cause as percent_bar, each shown as at
	 * least 1.
	 */
	ArrayList<HashMap<String,String>> causeRows(String country) {
		Ribbons rib = new Ribbons();
		TreeMap<String,String> votes = rib.ordered_global_stats_by_code(country);
		ArrayList<HashMap<String,String>> rows = new ArrayList<HashMap<String,String>>();
		// Both totals must be known before any share. E.g. counts 30, 10 and 5 give nvotes 45 and
		// max 30, so the 5 gets percent_ribbon round(5/45*100) = 11 and percent_bar
		// round(5/30*100) = 17.
		double nvotes = 0;
		double max = 0;
		for (Map.Entry<String, String> entry : votes.entrySet() ) {
			double v = Double.valueOf(entry.getValue());
			if ( v > max ) {
				max = v;
			}
			nvotes += v;
		}
		// An empty map gives no rows and no division.
		for (Map.Entry<String, String> entry : votes.entrySet() ) {
			String cod = entry.getKey();
			// Counts must be whole-number strings here, as Long.valueOf throws on a decimal.
			double vot_ribbon = Long.valueOf(entry.getValue());
			HashMap<String,String> ribbon = new HashMap<String, String>();
			ribbon.put("ribbon_color", cod);
			ribbon.put("drawable_ribbon", rib.DrawableByCod(cod));
			ribbon.put("ribbon_for", rib.ForByCod(cod));
			ribbon.put("description", rib.DescriptionByCod(cod));
			// The floor of 1 keeps a tiny share visible: 1 vote in 400 rounds to 0 and shows as 1.
			// So shares can add up to more than 100. With every count 0 the division gives NaN,
			// which rounds to 0 and also shows as 1.
			ribbon.put("percent_ribbon", String.valueOf(Math.max(1, Math.round( vot_ribbon / nvotes * 100))));
			ribbon.put("percent_bar", String.valueOf(Math.max(1, Math.round( vot_ribbon / max * 100))));
			rows.add(ribbon);
		}
		return rows;
	}
}
