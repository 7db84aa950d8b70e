/*
 * Lets the user pick the ribbon they wear and reports that choice to a vote server. The list and
 * search filter are built the same way as on the gallery screen. A tap stores the ribbon in the
 * shared preferences and makes sure a user key exists. It then starts SenderIntentService with
 * REGISTER for an unregistered key or VOTE otherwise. The same tap redraws the home-screen widget,
 * turns the calendar flag off, posts a tweet when a Twitter login is recorded, and closes the
 * screen.
 */
package fja.geodiversion.solidarityribbon;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

public class SelectRibbonsActivity extends Activity {
	
	/**
	 * One shared generator feeds every randomToken call.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	
	private Ribbons rib = new Ribbons();
	private ListView list;
	private ArrayList<HashMap<String, String>> ribbons;
	private ListColorsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_ribbons);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        list=(ListView)findViewById(R.id.colorsList);

        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    		@Override
    		public void onItemClick(AdapterView<?> parent, View view,
    				int position, long id) {

    			SharedPreferences prefs = getSharedPreferences("solidarityribbonprefs",MODE_PRIVATE);
    			SharedPreferences.Editor editor = prefs.edit();
    			@SuppressWarnings("unchecked")
    			HashMap<String,String> select=(HashMap<String,String>)list.getAdapter().getItem(position);
    			
    			// SolidarityCalendar writes these same three keys when the calendar picks a
    			// ribbon.
    			editor.putString("drawable_ribbon", select.get("drawable_ribbon"));
    			editor.putString("ribbon_for", select.get("ribbon_for"));
    			editor.putString("ribbon_color", select.get("ribbon_color"));

    			
    			String is_registered=prefs.getString("is_registered","0");
    			String ukey;
    			// While unregistered, each tap makes a fresh key, so a REGISTER that has not yet
    			// succeeded is replaced by one carrying a new key. If the flag says registered but
    			// no key is stored, a new key is made and the flag is reset. This tap then
    			// registers again rather than voting with the placeholder.
    			if (is_registered.equals("0")) {
    				// The key is "2_" followed by 15 random capitals, 17 characters in all.
    				ukey="2_"+randomToken(15);
    				editor.putString("key", ukey);
    			} else {
    				ukey=prefs.getString("key","0");
    				if (ukey.equals("0")) {
    					ukey="2_"+randomToken(15);
    					editor.putString("key", ukey);
    					is_registered="0";
    					editor.putString("is_registered","0");
    				}
    				
    			}

    			
    			// commit writes synchronously, so the choice and the key are stored before the
    			// service starts.
    			editor.commit();
    			
    			Intent intent = new Intent(parent.getContext(), SenderIntentService.class);
    			// Both commands send the same extras. Only CMD decides whether the service posts
    			// to the register page or the vote page.
    			if (is_registered.equals("0")) {
    				intent.putExtra("CMD","REGISTER");
        			intent.putExtra("ribbon_color", select.get("ribbon_color"));
        			intent.putExtra("key",ukey);    				
    			} else {
    				intent.putExtra("CMD","VOTE");
        			intent.putExtra("ribbon_color", select.get("ribbon_color"));
        			intent.putExtra("key",ukey);
    			}

    			parent.getContext().startService(intent);
    			
    			//REFRESCAR WIDGET
		    	AppWidgetManager appWidgetManager=AppWidgetManager.getInstance(parent.getContext());
			    RemoteViews views=new RemoteViews(parent.getContext().getPackageName(),R.layout.ribbon);
			    
				int resId=parent.getContext().getResources().getIdentifier(select.get("drawable_ribbon"), "drawable",parent.getContext().getPackageName());
				views.setImageViewResource(R.id.ribbonView,resId);
				// Updating by ComponentName pushes the same RemoteViews to every placed instance
				// of MyWidgetRibbon.
				appWidgetManager.updateAppWidget(new ComponentName(parent.getContext(),MyWidgetRibbon.class),views);
    			
    			
    			//Si no tienes el widget en el inicio!!!
    			// Get all ids
    	        ComponentName thisWidget = new ComponentName(getApplicationContext(),
    	            MyWidgetRibbon.class);
    	        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
    	        // With no widget placed, the choice is saved but not shown anywhere, so the user
    	        // gets a reminder.
    	        if (allWidgetIds.length==0) {
    	        	Toast.makeText(parent.getContext(),getResources().getString(R.string.remenber_widget), Toast.LENGTH_SHORT).show();
    	        }
    			
    			
    			//DESACTIVAR EL CALENDAR
    			editor.putBoolean("calendar_active", false);
    			// This reuses the editor from above, so the second commit stores the calendar flag
    			// added after the first commit.
    			editor.commit();
    			
    			//HA LOGADO EN TW? VOY A PUBLICAR MENSAJE CORRESPONDIENTE
    			if (prefs.getBoolean("twitter_logged",false)) {
    				
    				//0. Espacios a guiones bajos para el hashtag
    				String ribbon_for=select.get("ribbon_for").replace(" ", "_");
    				
    				
    				String status=getResources().getString(R.string.tweet);
    				// Both placeholder tokens are replaced, so whichever one the localized tweet
    				// text holds receives the cause name.
    				status=status.replace("MyChoosenRibbon", ribbon_for);	
    				status=status.replace("LazoEscogido", ribbon_for);	
    				//1. Create a new instance for the AsyncTask class and run
    				UpdateTwitterStatus ut = new UpdateTwitterStatus(parent.getContext());
    				ut.execute(status);
    				
    			}
    			
    			
    			// The screen closes at once. Registration or voting continues in the service, and
    			// the tweet in its async task.
    			finish();
    		}

    	});
        
        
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
        
        Toast.makeText(this,getResources().getString(R.string.select_ribbon),Toast.LENGTH_SHORT).show();
	}
	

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
         int cod_sel=Integer.valueOf(prefs.getString("ribbon_color", "0"));
         
         if (cod_sel>0) {
        	
        	// Scrolls only when the stored code, used as a list position, lies outside the visible
        	// rows.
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

	/**
	 * Builds len letters, each being 65 plus RANDOM.nextInt(26), so every character falls between
	 * 'A' and 'Z'.
	 */
	public String randomToken(int len) {
		String id="";
		for (int i=0;i<len;i++) {
			id=id+Character.toString((char)(RANDOM.nextInt(26)+65));
		}
		
		return id;
	}
	

}
