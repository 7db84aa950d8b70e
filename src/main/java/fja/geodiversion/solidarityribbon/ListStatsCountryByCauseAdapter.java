/*
 * Fills a list that shows one cause's share in each country. Each row map supplies country_name,
 * drawable_ribbon, percent_bar and percent_ribbon. The flag drawable name is derived from the
 * country name and looked up together with the ribbon drawable. Unlike the per-cause adapters,
 * every row uses the same layout and nothing is read from preferences.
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

public class ListStatsCountryByCauseAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Shared by all instances and replaced by each new adapter's inflater.
	 */
	private static LayoutInflater inflater = null;

	public ListStatsCountryByCauseAdapter(Activity a,
			ArrayList<HashMap<String, String>> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setData(ArrayList<HashMap<String, String>> theData) {
		data = theData;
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
	 * Builds a fresh row for every position without reusing convertView.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi;

		HashMap<String, String> ribbon = data.get(position);
		String country = ribbon.get("country_name");
		// Same mapping as the other adapters: "Guinea-Bissau" gives "Guinea_Bissau" and then
		// "guinea_bissau". A null country_name throws NullPointerException here.
		String country_drawable = country.replace(" ", "_").replace("-", "_")
				.replace("(", "").replace(")", "").toLowerCase();
		String drawable_ribbon = ribbon.get("drawable_ribbon");

		vi = inflater.inflate(R.layout.list_stats_country_by_cause_row, null);
		
		TextView t_country = (TextView)vi.findViewById(R.id.ribbon_country_stats);
		t_country.setText(country);

		ImageView lica = (ImageView) vi.findViewById(R.id.list_cause_stats);
		// getIdentifier returns 0 when the name matches no drawable in this package.
		int resId = activity.getResources().getIdentifier(drawable_ribbon,
				"drawable", activity.getPackageName());
		lica.setImageResource(resId);
		ImageView lico = (ImageView) vi.findViewById(R.id.list_country_stats);
		resId = activity.getResources().getIdentifier(country_drawable,
				"drawable", activity.getPackageName());
		lico.setImageResource(resId);

		ProgressBar pb = (ProgressBar) vi.findViewById(R.id.progress_bar);
		// A non-integer or missing percent_bar raises NumberFormatException.
		pb.setProgress(Integer.valueOf(ribbon.get("percent_bar")));
		TextView stats = (TextView) vi.findViewById(R.id.stats);
		stats.setText(ribbon.get("percent_ribbon") + "%");

		return vi;
	}
}
