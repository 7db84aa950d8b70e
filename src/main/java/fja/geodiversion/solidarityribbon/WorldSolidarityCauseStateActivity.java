package fja.geodiversion.solidarityribbon;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists every cause with its share of all ribbon votes; tapping a cause opens its breakdown by
 * country.
 */
public class WorldSolidarityCauseStateActivity extends WorldSolidarityActivity {
	private ListStatsCauseAdapter adapter;
	private ArrayList<HashMap<String,String>> ribbons;
	private ListView list;
	private QueryRibbonStats qrs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_world_solidarity_cause_state);

		ribbons = new ArrayList<HashMap<String,String>>();
		this.adapter = new ListStatsCauseAdapter(this, this.ribbons);

		list = (ListView) findViewById(R.id.statsList);
		list.setAdapter(this.adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent i = new Intent(getApplicationContext(), WorldSolidarityCountryByCauseStateActivity.class);
				// Positions index ribbons directly, as this list is never filtered.
				i.putExtra("ribbon_color",ribbons.get(position).get("ribbon_color"));
				i.putExtra("percent_ribbon",ribbons.get(position).get("percent_ribbon"));
				startActivity(i);
			}
		});

		// Milliseconds since the stats were last fetched; 600000 ms is ten minutes.
		long interval = ( System.currentTimeMillis()  - SubApplication.time_update_stats);

		// Reuse cached stats if younger than ten minutes
		if ( SubApplication.global_stats == null || interval > 600000 ) {
			// The query shows its progress, then calls refresh() with the stats, or abort() if the
			// server can't be reached.
			qrs = new QueryRibbonStats(this);
			qrs.queryNow();
		} else { this.refresh(); }
	}

	@Override
	public void refresh() {
		// Cleared and refilled in place, because the adapter keeps this same list object.
		this.ribbons.clear();

		// Passing null asks for each cause's totals across all countries.
		this.ribbons.addAll(causeRows(null));

		this.adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.world_solidarity_state, menu);
		return true;
	}
}
