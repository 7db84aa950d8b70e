/*
 * Each row map supplies country_name, percent_bar and percent_ribbon. The flag drawable is found
 * by turning the country name into a resource name. A new row view is inflated on every getView
 * call, and convertView is ignored.
 */
package fja.geodiversion.solidarityribbon;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists countries with their share of all votes: name, flag and bar.
 */
public class ListStatsCountryAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	private static LayoutInflater inflater = null;

	public ListStatsCountryAdapter(Activity a,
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

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi;

		HashMap<String, String> ribbon = data.get(position);
		String country = ribbon.get("country_name");
		// Spaces and hyphens become underscores, brackets are dropped, and the result is
		// lower-cased. For example, "Guinea-Bissau" becomes "guinea_bissau", and "Congo
		// (Kinshasa)" becomes "congo_kinshasa".
		String country_drawable = country.replace(" ", "_").replace("-", "_")
				.replace("(", "").replace(")", "").toLowerCase();

		vi = inflater.inflate(R.layout.list_stats_country_row, null);

		TextView t_country = (TextView)vi.findViewById(R.id.ribbon_country_stats);
		t_country.setText(country);

		ImageView lico = (ImageView) vi.findViewById(R.id.list_country_stats);
		int resId = activity.getResources().getIdentifier(country_drawable,
				"drawable", activity.getPackageName());
		lico.setImageResource(resId);

		ProgressBar pb = (ProgressBar) vi.findViewById(R.id.progress_bar);
		// percent_bar must be an integer string, or Integer.valueOf throws. Its value is used
		// directly as the bar's progress.
		pb.setProgress(Integer.valueOf(ribbon.get("percent_bar")));
		TextView stats = (TextView) vi.findViewById(R.id.stats);
		// Shown with a percent sign, so "12" reads "12%".
		stats.setText(ribbon.get("percent_ribbon") + "%");

		return vi;
	}
}
