/*
 * An Application subclass whose public static fields hold two process-wide lists of row maps and
 * three long counters starting at 0. Its onCreate adds nothing to the default.
 */
package fja.geodiversion.solidarityribbon;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;

public class SubApplication extends Application {
	
	public static ArrayList<HashMap<String, String>> global_stats=null;
	public static ArrayList<HashMap<String, String>> votes=null;
	
	public static long time_update_stats=0;
	public static long time_votes_ribbons=0;
	public static long time_upload_proposal=0;
	
	public SubApplication() { super();}
	
	@Override
    public void onCreate() {
        super.onCreate();
	 
	}

}
