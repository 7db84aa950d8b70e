package fja.geodiversion.solidarityribbon;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the calendar days (date, string_code, drawable_ribbon); a row's tick writes "1" or "0"
 * back into its "chequed", and can be changed only while the calendar is on. The row holding
 * "next_event" is marked.
 */
public class ListDaysAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	private boolean calendar_active;
	private static LayoutInflater inflater = null;

	public ListDaysAdapter(Activity a, ArrayList<HashMap<String, String>> d, boolean active) {
		activity = a;
		data = d;
		calendar_active = active;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Only stores the flag. Rows already drawn keep their enabled state until the list redraws
	 * them.
	 */
	public void setCalendar_active(boolean calendar_active) {
		this.calendar_active = calendar_active;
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
		// final so the tick listener below writes into this day's own map.
		final HashMap<String, String> day = data.get(position);

		// A fresh row is inflated on each call, so no recycled tick reports to another day.
		View vi = inflater.inflate(R.layout.list_row_days, null);
		// Only the presence of the key counts, not its value.
		if (day.containsKey("next_event"))
			vi.setBackgroundColor(activity.getResources().getColor(R.color.selected_row));

		TextView date = (TextView) vi.findViewById(R.id.day_date);
		date.setText(day.get("date"));
		TextView name = (TextView) vi.findViewById(R.id.day_name);
		name.setText(day.get("string_code"));
		ImageView ribbon = (ImageView) vi.findViewById(R.id.day_ribbon);
		int resId = activity.getResources().getIdentifier(day.get("drawable_ribbon"),
				"drawable", activity.getPackageName());
		ribbon.setImageResource(resId);

		CheckBox check = (CheckBox) vi.findViewById(R.id.day_check);
		// Only "1" shows as ticked. Every day must hold chequed, since a missing one throws here.
		check.setChecked(day.get("chequed").equals("1"));
		check.setEnabled(calendar_active);
		// Attached after setChecked, so drawing a row never writes its state back.
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Writes into the map from the list passed in, so its owner reads the ticks from
				// there. Nothing is saved here.
				day.put("chequed", checked ? "1" : "0");
			}
		});

		return vi;
	}
}
