/*
 * Lets the user save a ribbon image to the device gallery. onCreate builds one row map per ribbon
 * from the parallel arrays of Ribbons, hands them to ListColorsAdapter and connects the search box
 * to the adapter's filter. Tapping a row loads that ribbon's bitmap and writes it as a PNG into a
 * GeoSolidarityRibbons folder on external storage. It then asks the media scanner to index the
 * file. onStart scrolls the list toward the ribbon code stored in the shared preferences.
 */
package fja.geodiversion.solidarityribbon;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class RibbonsToGalleryActivity extends Activity {

	private Ribbons rib = new Ribbons();
	private ListView list;
	private ArrayList<HashMap<String, String>> ribbons;
	private ListColorsAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ribbons_to_gallery);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        list=(ListView)findViewById(R.id.colorsList);

        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    		@Override
    		public void onItemClick(AdapterView<?> parent, View view,
    				int position, long id) {

    			
    			// The adapter answers the row as shown, after any filtering by the search box.
    			@SuppressWarnings("unchecked")
    			HashMap<String,String> select=(HashMap<String,String>)list.getAdapter().getItem(position);
    			// The drawable name serves three roles: it is the asset file stem, the resource
    			// name for the fallback and the name of the saved file.
    			String ribbon_drawable = select.get("drawable_ribbon");
    			

    			AssetManager assetManager = getAssets();
    			Bitmap back;
    			// Assets are tried first as name.png. The drawable resources are searched only
    			// when opening the asset throws.
    			try (InputStream istr = assetManager.open(ribbon_drawable+".png")) {
    				back = BitmapFactory.decodeStream(istr);
    	     	} catch (IOException ex) {
    	     		//SI NO ESTA EN ASSETS, USAR EL DRAWABLE
    	     		int resRibbon = getResources().getIdentifier(ribbon_drawable, "drawable", getPackageName());
    	     		back=BitmapFactory.decodeResource(getResources(), resRibbon);
    	     	}

    			
    			String fn=ribbon_drawable+".png";
    			
    			String path_img = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"GeoSolidarityRibbons";
    			File mediaStorageDir = new File(path_img);
    			// Writing and the gallery scan happen only when the folder exists or could be
    			// created; otherwise, or when the file can't be written, the tap does nothing.
    			if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
    				
    				try {
    					//BORRAR
    					File f = new File(mediaStorageDir.getAbsolutePath() + "/" + ribbon_drawable + ".png");
    					// Any earlier copy of this ribbon is removed first, so repeated taps leave
    					// one file per ribbon holding the latest image.
    					if (f.exists()) {
    						f.delete();
    					}
						FileOutputStream out = new FileOutputStream(
										new File(mediaStorageDir.getAbsolutePath()
												+ "/" + ribbon_drawable
												+ ".png"));
						// PNG is lossless, so the quality argument 90 has no effect on the output.
						back.compress(Bitmap.CompressFormat.PNG, 90, out);
						out.close();
					} catch (IOException e) {
						// A failed write ends the handler before the toast and the scan, so the
						// user sees no success message.
						return;
					}

    				
    				//actualizar gallery
    				
    				Toast.makeText(getApplicationContext(),getResources().getString(R.string.ribbon_downloaded),Toast.LENGTH_SHORT).show();
    				// The URI rebuilds the same path that was written above. The scanner broadcast
    				// lets the gallery pick up the new file.
    				Uri uri = Uri.fromFile(new File(mediaStorageDir.getAbsolutePath()
							+ "/" + ribbon_drawable
							+ ".png"));
    				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
    				sendBroadcast(mediaScanIntent);

    			}
    			
    		}

    	});
        


        // Each row map carries four keys, which the adapter and the click handler read. The
        // Ribbons arrays are indexed in step, so drawables, fors and descriptions need at least as
        // many entries as colors.
        ribbons=new ArrayList<HashMap<String, String>>();

        // Valores de cada row para cada columna
        for (int i=0;i<rib.colors.length;i++) {

        	HashMap<String, String> ribbon = new HashMap<String, String>();
        	ribbon.put("ribbon_color",rib.colors[i]);
        	ribbon.put("drawable_ribbon",rib.drawables[i]);
        	ribbon.put("ribbon_for",rib.fors[i]);
        	ribbon.put("description",rib.descriptions[i]);
        	ribbons.add(ribbon);

        }

        adapter=new ListColorsAdapter(this, ribbons);
        list.setAdapter(adapter);
        
        EditText edit=(EditText)findViewById(R.id.searchText);
        edit.addTextChangedListener(filterTextWatcher);
	
		Toast.makeText(this,getResources().getString(R.string.download_to_galley_a_ribbon),Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Every keystroke re-runs the adapter's filter with the box's full text. Row positions then
	 * change, which is why the click handlers read rows through the adapter.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

	    public void afterTextChanged(Editable s) {
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count,
	            int after) {
	    }

	    public void onTextChanged(CharSequence s, int start, int before,
	            int count) {
	        adapter.getFilter().filter(s.toString());
	    }

	};
	
	@Override
    protected void onStart() {
         super.onStart();
         SharedPreferences prefs = getSharedPreferences("solidarityribbonprefs",MODE_PRIVATE);
         // The stored ribbon code must be a decimal integer, and the default 0, used before any
         // choice, skips scrolling. The code is used directly as a list position: with rows 0 to 8
         // visible and code 12, the last visible position 8 is at most 12, so the list scrolls.
         int cod_sel=Integer.valueOf(prefs.getString("ribbon_color", "0"));
         
         if (cod_sel>0) {
        	if (list.getFirstVisiblePosition()>cod_sel || list.getLastVisiblePosition()<=cod_sel ) 
        		list.smoothScrollToPosition(cod_sel);
         }
    }
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

}
