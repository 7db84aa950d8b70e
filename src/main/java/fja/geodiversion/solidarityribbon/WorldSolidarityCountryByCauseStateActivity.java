/*
 * Shows, for one ribbon cause named in the launching intent, each country's share of that cause's
 * votes as a list, and turns a tapped country into an image saved to shared storage. onCreate
 * reads the ribbon code and its global percentage from the intent, fills the header, wires the
 * list to the adapter and then calls refresh. refresh rebuilds the shared ribbons list from
 * Ribbons and notifies the adapter. The click handler reads that same list by position, so it
 * relies on refresh having run and on row order matching the list.
 */
package fja.geodiversion.solidarityribbon;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class WorldSolidarityCountryByCauseStateActivity extends WorldSolidarityActivity {
	private ListStatsCountryByCauseAdapter adapter;
	/**
	 * Row data shared by the adapter and the click handler; each map holds string values under
	 * ribbon_color, drawable_ribbon, country_name, percent_ribbon and percent_bar.
	 */
	private ArrayList<HashMap<String,String>> ribbons;
	private ListView list;
	private Ribbons rib = new Ribbons();
	/**
	 * Ribbon code from the intent; it and drawable_r must be set before refresh runs, since both
	 * go into every row.
	 */
	private String cod_r;
	private String drawable_r;
	private String cause_global_stats;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_world_solidarity_country_by_cause_state);

		ribbons = new ArrayList<HashMap<String,String>>();
		this.adapter = new ListStatsCountryByCauseAdapter(this, this.ribbons);

		list = (ListView) findViewById(R.id.statsList);
		list.setAdapter(this.adapter);

		cod_r = this.getIntent().getStringExtra("ribbon_color");
		cause_global_stats = this.getIntent().getStringExtra("percent_ribbon");
		// The drawable name serves both as a resource name for lookups and as the stem of the
		// saved file names.
		drawable_r = rib.DrawableByCod(cod_r);

		TextView tc = (TextView) findViewById(R.id.ribbon_for_text);
		tc.setText(rib.ForByCod(cod_r) + " ("+cause_global_stats+"%)");

		ImageView ic = (ImageView) findViewById(R.id.ribbon_color);
		// getIdentifier returns 0 when no drawable of that name exists.
		int resId = getResources().getIdentifier(drawable_r, "drawable", getPackageName());
		ic.setImageResource(resId);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Derives a drawable name from the country name: spaces and hyphens become
				// underscores, parentheses are dropped and letters are lowercased, so "Congo
				// (Brazzaville)" gives "congo_brazzaville".
				String country_drawable = ribbons.get(position).get("country_name").replace(" ", "_").
						replace("-", "_").replace("(", "").replace(")", "").toLowerCase();
				int resCountry = getResources().getIdentifier(country_drawable, "drawable", getPackageName());
				Bitmap fore = BitmapFactory.decodeResource(getResources(),resCountry);
				AssetManager assetManager = getAssets();
				Bitmap back = null;
				// The ribbon image is read from assets as <drawable>.png first; the drawable
				// resource of the same name is decoded only if that open fails.
				try (InputStream istr = assetManager.open(drawable_r + ".png")) {
					back = BitmapFactory.decodeStream(istr);
				} catch (IOException e) {
					int resRibbon = getResources().getIdentifier(drawable_r, "drawable", getPackageName());
					back = BitmapFactory.decodeResource(getResources(),resRibbon);
				}
				// Draw the country flag over the top-left corner of the ribbon
				Bitmap overlay = Bitmap.createBitmap(back.getWidth(), back.getHeight(), back.getConfig());
				Canvas c = new Canvas(overlay);
				c.drawBitmap(back, new Matrix(), null);
				// The flag box is 42% of each side, truncated: a 200x300 ribbon gives an 84x126
				// box, and the flag is stretched to fill it without keeping its aspect ratio.
				int xs = (int) ( Math.round(back.getWidth()) * 0.42 );
				int ys = (int) ( Math.round(back.getHeight()) * 0.42 );
				RectF rf = new RectF(0,0,xs,ys);
				c.drawBitmap(fore, null, rf, null);

				String file_name = drawable_r + "_" + country_drawable + ".png";
				String path_img = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "GeoSolidarityRibbons";
				File mediaStorageDir = new File(path_img);

				// If the folder neither exists nor can be created, the tap does nothing further.
				if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
					try {
						// Any older file of the same name is deleted before writing; the plain
						// ribbon is saved as <drawable>.png and the combined image as
						// <drawable>_<country>.png. PNG is lossless, so the quality value 90 has
						// no effect.
						File f = new File(mediaStorageDir.getAbsolutePath() + "/" + drawable_r + ".png");
						if ( f.exists() ) {
							f.delete();
						}
						FileOutputStream out = new FileOutputStream(new File(mediaStorageDir.getAbsolutePath() + "/" + drawable_r + ".png"));
						back.compress(Bitmap.CompressFormat.PNG, 90 , out);
						out.close();
						f = new File( mediaStorageDir.getAbsolutePath() + "/" +  file_name );
						if ( f.exists() ) {
							f.delete();
						}
						out = new FileOutputStream(new File(mediaStorageDir.getAbsolutePath()  + "/" + file_name ));
						overlay.compress(Bitmap.CompressFormat.PNG, 90 , out);
						out.close();
					} catch (IOException e) {
						// The files could not be written, so the gallery is not told and no toast is shown.
						return;
					}
					// Both the plain ribbon file and the ribbon-with-flag file are passed to the
					// media scanner.
					Uri uri = Uri.fromFile(new File(mediaStorageDir.getAbsolutePath()  + "/" + drawable_r + ".png"));
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
					sendBroadcast(mediaScanIntent);
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(mediaStorageDir.getAbsolutePath()  + "/" + file_name))));

					Toast.makeText(getApplicationContext(),getResources().getString(R.string.img_gallery), Toast.LENGTH_LONG).show();
				}


			}
		});

		this.refresh();
	}

	@Override
	public void refresh() {
		// Clearing first makes repeated calls replace the rows rather than append to them.
		this.ribbons.clear();

		TreeMap<String,String> votes = rib.ordered_global_stats_by_country(cod_r);
		double vot_ribbon;
		double nvotes = 0;
		String country;
		HashMap<String,String> ribbon;
		double max = 0;
		long p;

		// First pass sums all counts and finds the largest; the second pass divides by these two
		// values.
		for (Map.Entry<String, String> entry : votes.entrySet() ) {
			double v = Double.valueOf(entry.getValue());
			if ( v > max ) {
				max = v;
			}
			nvotes += v;
		}

		for (Map.Entry<String, String> entry : votes.entrySet() ) {
			country = entry.getKey();
			// Values are parsed again here as longs, so this pass needs whole-number strings.
			vot_ribbon = Long.valueOf(entry.getValue());

			ribbon = new HashMap<String, String>();
			ribbon.put("ribbon_color", cod_r);
			ribbon.put("drawable_ribbon", drawable_r);
			ribbon.put("country_name", country);
			// percent_ribbon is the country's share of the total; percent_bar is its size relative
			// to the largest count. Both are rounded and raised to at least 1. With counts A=3 and
			// B=1, A gets 75 and 100, B gets 25 and 33. A share under 0.5% shows as 1. If every
			// count is 0, the divisions give NaN, which Math.round turns into 0 and the floor
			// raises to 1.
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

		// The ListView redraws from the refilled list, with rows in the TreeMap's key order.
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.world_solidarity_state, menu);
		return true;
	}
}
