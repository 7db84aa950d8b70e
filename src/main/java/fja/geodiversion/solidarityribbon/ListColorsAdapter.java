/*
 * Keeps two lists: data is the full set passed in, and shown is what the list currently displays.
 * Both start as the same list. The filter always searches data, so each new query starts from
 * every ribbon rather than from the last result. publishResults then swaps in the new shown list
 * and redraws. getCount, getItem and getView all read shown, so a position means something only
 * against the current filter result.
 */
package fja.geodiversion.solidarityribbon;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists ribbons (ribbon_color, drawable_ribbon, ribbon_for, description); the filter keeps the
 * rows whose cause or description holds the typed text, and positions count the rows shown.
 */
public class ListColorsAdapter extends BaseAdapter implements Filterable {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Replaced, never edited, by publishResults. Until the first filter it is the very object held
	 * in data.
	 */
	private ArrayList<HashMap<String, String>> shown;
	private static LayoutInflater inflater = null;

	public ListColorsAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		data = d;
		shown = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return shown.size();
	}

	public Object getItem(int position) {
		return shown.get(position);
	}

	public long getItemId(int position) {
		// Position within the filtered list, so the same ribbon gets a different id after a
		// search.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// Recycled rows are reused, and every field is set again below, so nothing from the
		// previous ribbon remains.
		if (vi == null)
			vi = inflater.inflate(R.layout.list_row_colors, null);

		HashMap<String, String> ribbon = shown.get(position);
		TextView ribbon_for = (TextView) vi.findViewById(R.id.ribbon_for);
		ribbon_for.setText(ribbon.get("ribbon_for"));
		TextView description = (TextView) vi.findViewById(R.id.description);
		description.setText(ribbon.get("description"));
		ImageView li = (ImageView) vi.findViewById(R.id.list_image);
		int resId = activity.getResources().getIdentifier(ribbon.get("drawable_ribbon"),
				"drawable", activity.getPackageName());
		li.setImageResource(resId);

		return vi;
	}

	public Filter getFilter() {
		// Filter runs performFiltering on a worker thread and publishResults on the UI thread, so
		// shown is reassigned only on the UI thread.
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Both sides are lower-cased, so typing "aids" keeps a row whose ribbon_for is
				// "AIDS". Empty text keeps every row, since every string contains "".
				String text = constraint.toString().toLowerCase();
				ArrayList<HashMap<String, String>> found = new ArrayList<HashMap<String, String>>();
				for (HashMap<String, String> ribbon : data) {
					if (ribbon.get("ribbon_for").toLowerCase().contains(text)
							|| ribbon.get("description").toLowerCase().contains(text))
						found.add(ribbon);
				}
				FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				shown = (ArrayList<HashMap<String, String>>) results.values;
				notifyDataSetChanged();
			}
		};
	}
}
