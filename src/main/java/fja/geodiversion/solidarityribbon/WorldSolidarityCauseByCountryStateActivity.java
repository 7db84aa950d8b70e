/*
 * Reads the country name and its overall share from the starting intent. It shows them as a
 * heading with the country's flag and fills the list from causeRows for that country. refresh runs
 * straight from onCreate and starts no server query first.
 */
package fja.geodiversion.solidarityribbon;

import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists, for one country, each cause's share of that country's ribbon votes.
 */
public class WorldSolidarityCauseByCountryStateActivity extends WorldSolidarityActivity {
	private ListStatsCauseByCountryAdapter adapter;
	private ArrayList<HashMap<String,String>> ribbons;
	private ListView list;
	private String country;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_world_solidarity_cause_by_country_state);

		ribbons = new ArrayList<HashMap<String,String>>();
		this.adapter = new ListStatsCauseByCountryAdapter(this, this.ribbons);

		list = (ListView) findViewById(R.id.statsList);
		list.setAdapter(this.adapter);

		country = this.getIntent().getStringExtra("country_name");

		TextView tc = (TextView) findViewById(R.id.country_text);
		// Gives a heading such as "Spain (12%)", using the percent_ribbon extra exactly as passed.
		tc.setText(country + " ("+this.getIntent().getStringExtra("percent_ribbon")+"%)");

		ImageView ic = (ImageView) findViewById(R.id.country_flag);
		// Same name-to-resource rule as ListStatsCountryAdapter, so "United States" looks up
		// "united_states".
		String country_drawable = country.replace(" ", "_").replace("-", "_").replace("(", "").replace(")", "").toLowerCase();
		ic.setImageResource(getResources().getIdentifier(country_drawable, "drawable", getPackageName()));

		this.refresh();
	}

	@Override
	public void refresh() {
		this.ribbons.clear();

		for (HashMap<String,String> ribbon : causeRows(country)) {
			// causeRows sets no country_name, so each row gets it here before the adapter reads
			// it.
			ribbon.put("country_name", country);
			this.ribbons.add(ribbon);
		}

		this.adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.world_solidarity_state, menu);
		return true;
	}
}
