/*
 * Fills a list of per-cause statistics, one row per string map holding the cause name,
 * description, ribbon drawable name and two percentage values. getView compares each row's
 * ribbon_color with the one saved in the solidarityribbonprefs preferences and uses a highlighted
 * row layout for the match. setData replaces the backing list, and getCount, getItem and getView
 * always read whichever list is current.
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

public class ListStatsCauseAdapter extends BaseAdapter {
 
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Static, so all instances share one inflater, and each constructor call overwrites it with
     * the newest activity's inflater.
     */
    private static LayoutInflater inflater=null;
 
    public ListStatsCauseAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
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
     * Inflates a new row on every call and ignores convertView, so rows are never recycled.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi;
 
        HashMap<String, String> ribbon=data.get(position);
        String drawable = ribbon.get("drawable_ribbon");
        String cod_ribbon = ribbon.get("ribbon_color");
        
        SharedPreferences prefs = activity.getSharedPreferences("solidarityribbonprefs", Context.MODE_PRIVATE);
        // With no saved choice the default "0" is compared, so only a row whose ribbon_color is
        // "0" would be highlighted.
        String cod_sel = prefs.getString("ribbon_color", "0");        
        
        if(cod_sel.equals(cod_ribbon))
        	vi = inflater.inflate(R.layout.list_stats_by_cause_selected_row, null);
        else
        	vi = inflater.inflate(R.layout.list_stats_by_cause_row, null);

        TextView ribbon_for = (TextView)vi.findViewById(R.id.ribbon_for_stats);
        TextView detail = (TextView)vi.findViewById(R.id.detail_stats);
        TextView stats = (TextView)vi.findViewById(R.id.stats);
        

        ribbon_for.setText(ribbon.get("ribbon_for"));
        detail.setText(ribbon.get("description"));
        ImageView li = (ImageView)vi.findViewById(R.id.list_image_stats);
        // getIdentifier resolves the drawable by name within this package and returns 0 when no
        // drawable has that name.
        int resId = activity.getResources().getIdentifier(drawable, "drawable", activity.getPackageName());
        li.setImageResource(resId);
        
        ProgressBar pb = (ProgressBar)vi.findViewById(R.id.progress_bar);        
        // percent_bar must be a plain integer string; null or "12.5" makes Integer.valueOf throw
        // NumberFormatException.
        pb.setProgress(Integer.valueOf(ribbon.get("percent_bar")));

        stats.setText(ribbon.get("percent_ribbon")+"%");
        
        return vi;
    }
}
