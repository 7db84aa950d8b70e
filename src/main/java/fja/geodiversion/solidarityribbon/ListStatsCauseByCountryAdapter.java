/*
 * Fills a list of cause statistics broken down by country, where each row shows both the cause's
 * ribbon image and the country's flag image. Both images are looked up by drawable name at bind
 * time; the flag name is derived from country_name. The row whose ribbon_color equals the color
 * saved in solidarityribbonprefs gets the selected layout. setData swaps the list that every other
 * method reads.
 */
package fja.geodiversion.solidarityribbon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ListStatsCauseByCountryAdapter extends BaseAdapter {
 
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Static, so it is shared across instances and reset by each constructor call.
     */
    private static LayoutInflater inflater=null;
 
    public ListStatsCauseByCountryAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
     * A new row is inflated on each call; convertView is never reused.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi;
 
        HashMap<String, String> ribbon=data.get(position);
        String country = ribbon.get("country_name");
        // Turns the country name into a drawable name: spaces and hyphens become underscores,
        // parentheses are dropped, then it is lowercased. For example "Congo (Kinshasa)" becomes
        // "Congo_(Kinshasa)", then "Congo_Kinshasa", then "congo_kinshasa". A missing country_name
        // is null here and the first replace throws NullPointerException.
        String country_drawable = country.replace(" ", "_").replace("-", "_").replace("(", "").replace(")", "").toLowerCase();
        String drawable = ribbon.get("drawable_ribbon");
        String cod_ribbon = ribbon.get("ribbon_color");
        
        SharedPreferences prefs = activity.getSharedPreferences("solidarityribbonprefs", Context.MODE_PRIVATE);
        // The default "0" stands when no ribbon has been chosen.
        String cod_sel = prefs.getString("ribbon_color", "0");        
        
        if(cod_sel.equals(cod_ribbon))
        	vi = inflater.inflate(R.layout.list_stats_cause_by_country_selected_row, null);
        else
        	vi = inflater.inflate(R.layout.list_stats_cause_by_country_row, null);

        TextView ribbon_for = (TextView)vi.findViewById(R.id.ribbon_for_stats);
        TextView detail = (TextView)vi.findViewById(R.id.detail_stats);
        TextView stats = (TextView)vi.findViewById(R.id.stats);
        

        ribbon_for.setText(ribbon.get("ribbon_for"));
        detail.setText(ribbon.get("description"));
        ImageView lica = (ImageView)vi.findViewById(R.id.list_cause_stats);
        int resId = activity.getResources().getIdentifier(drawable, "drawable", activity.getPackageName());
        lica.setImageResource(resId);
        ImageView lico = (ImageView)vi.findViewById(R.id.list_country_stats);
        // Yields 0 when no drawable carries the derived name.
        resId = activity.getResources().getIdentifier(country_drawable, "drawable", activity.getPackageName());
        lico.setImageResource(resId);
        
        ProgressBar pb = (ProgressBar)vi.findViewById(R.id.progress_bar);        
        // Integer.valueOf throws NumberFormatException if percent_bar is missing or not an integer
        // string.
        pb.setProgress(Integer.valueOf(ribbon.get("percent_bar")));
        stats.setText(ribbon.get("percent_ribbon")+"%");
        
        return vi;
    }

}
