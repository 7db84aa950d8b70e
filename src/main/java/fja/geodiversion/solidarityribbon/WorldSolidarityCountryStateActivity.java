/*
 * Lists each country's share of all ribbon votes and, on a tap, opens the cause-by-country screen
 * for that country. onCreate wires the shared ribbons list to the adapter. It then either starts a
 * new QueryRibbonStats query or, when SubApplication holds stats updated recently enough, calls
 * refresh at once. refresh rebuilds the rows from Ribbons and notifies the adapter, and the click
 * handler reads those rows by position.
 */
package fja.geodiversion.solidarityribbon;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class WorldSolidarityCountryStateActivity extends WorldSolidarityActivity {
	private ListStatsCountryAdapter adapter;
	private ArrayList<HashMap<String,String>> ribbons;
	private ListView list;
	private QueryRibbonStats qrs;
	private Ribbons rib = new Ribbons();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_world_solidarity_country_state);

		ribbons = new ArrayList<HashMap<String,String>>();
		this.adapter = new ListStatsCountryAdapter(this, this.ribbons);

		list = (ListView) findViewById(R.id.statsList);
		list.setAdapter(this.adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The tapped row's country name and its percent of all votes go along as extras.
				Intent i = new Intent(getApplicationContext(), WorldSolidarityCauseByCountryStateActivity.class);
				i.putExtra("country_name",ribbons.get(position).get("country_name"));
				i.putExtra("percent_ribbon",ribbons.get(position).get("percent_ribbon"));
				startActivity(i);
			}
		});

		// Milliseconds since the last stats update recorded in SubApplication.
		long interval = ( System.currentTimeMillis()  - SubApplication.time_update_stats);

		// Reuse cached stats if younger than ten minutes
		if ( SubApplication.global_stats == null || interval > 600000 ) {
			qrs = new QueryRibbonStats(this);
			qrs.queryNow();
		} else { this.refresh(); }
	}

	@Override
	public void refresh() {
		this.ribbons.clear();

		// null is passed instead of a ribbon code; rows here carry only country_name,
		// percent_ribbon and percent_bar.
		TreeMap<String,String> votes = rib.ordered_global_stats_by_country(null);
		double vot_ribbon;
		double nvotes = 0;
		String country;
		HashMap<String,String> ribbon;
		double max = 0;
		long p;

		for (Map.Entry<String, String> entry : votes.entrySet() ) {
			double v = Double.valueOf(entry.getValue());
			if ( v > max ) {
				max = v;
			}
			nvotes += v;
		}


		for (Map.Entry<String, String> entry : votes.entrySet() ) {
			country = entry.getKey();
			vot_ribbon = Long.valueOf(entry.getValue());

			ribbon = new HashMap<String, String>();
			ribbon.put("country_name", country);
			// Same scaling as the by-cause screen, each value rounded and floored at 1: counts 2
			// and 6 give 25 and 33 for the first country, 75 and 100 for the second.
			p = Math.round( vot_ribbon / nvotes * 100);
			if ( p < 1 ) {
				p = 1;
			}
			ribbon.put("percent_ribbon", String.valueOf(p));
			p = Math.round( vot_ribbon / max * 100);
			if ( p < 1 ) {
				p = 1;
			}
			ribbon.put("percent_bar", String.valueOf(p));
			this.ribbons.add(ribbon);
		}

		// The ListView redraws from the refilled list, in the TreeMap's key order.
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.world_solidarity_state, menu);
		return true;
	}
}
