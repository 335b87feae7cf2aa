/*
 * Launch activity that copies the book configuration from the launching intent's extras into
 * static fields, then picks the next screen. Titles flagged as gemini go straight to FlipPage.
 * Titles that need an expansion file that is not yet on the device go to
 * CapricornDownloadActivity. Every other title shows a splash cover and then opens FlipPage.
 * loadConfig must run before capricornBundle, because the bundle is rebuilt from the static
 * fields.
 */
package hk.velrizo.capricornv2b;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import com.google.android.vending.expansion.downloader.Helpers;

public class CapricornStart extends Activity {
	
	// all the variables required for Capricorn
	static String TITLE_NAME = "";
	/**
	 * These initial values last only when the intent has no extras; if extras exist, any missing
	 * key takes loadConfig's default instead (NO_OF_PAGE becomes 0, not 118).
	 */
	static int NO_OF_PAGE = 118;
	static boolean L_TO_R = true;
	static boolean IS_REPEATABLE = false;
	static float IMG_HEIGHT = 1280;
	static float IMG_WIDTH = 960;
	static float TBN_HEIGHT = 180;
	static int MAX_SCALED_LAND_WIDTH = 2000;
	static boolean IS_EXP = false;
	static boolean IS_SCALE_LAND_WIDTH = false;
	static int MAIN_EXP_VER = 1;
	static int PATCH_EXP_VER = 1;
	static long MAIN_EXP_SIZE = 0L;
	static boolean IS_GEMINI = false;
	static String TITLE_ID = "";			
	static String GEMINI_PATH = "";
	
	// welcome screen
	static int welcomeScreenDisplay = 1;
	boolean welcEntry = false;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Runs before the branch below because IS_GEMINI and IS_EXP are only known once the extras
		// are read.
		loadConfig();
		
		// check if gemini file
		if (IS_GEMINI) {
			Intent i = new Intent(this, FlipPage.class);
			i.putExtras(capricornBundle());
			startActivity(i); 
			// Finishing here drops this activity from the back stack, so pressing back in FlipPage
			// does not come back to it.
			finish();
		} else {
			
			// if expansion file date is needed
			if (IS_EXP && !expansionFilesDelivered()) {
				
				// show download progress
				Intent i = new Intent(this, CapricornDownloadActivity.class);
				startActivity(i);
				
			} else {
			
				setContentView(R.layout.splash_screen);
						
				ImageView tmLogo = (ImageView) findViewById(R.id.launch_img);
				tmLogo.setMinimumWidth(getWindowManager().getDefaultDisplay().getWidth());
				tmLogo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.cover));
				
				// to set the welcome screen
				new Handler().postDelayed(new Runnable() {
					
					// onResume runs after onCreate and inflates the splash layout again, which
					// replaces the view set up above; 100 ms later this finds the new ImageView
					// and puts the cover back.
					public void run() {
						ImageView tmLogo = (ImageView) findViewById(R.id.launch_img);
						tmLogo.setMinimumWidth(getWindowManager().getDefaultDisplay().getWidth());
						tmLogo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.cover));						
					}
				}, 100);
					
				// to load the page and activate turn page switch
				new Handler().postDelayed(new Runnable() {
					public void run() {
						System.gc();
						// Runs welcomeScreenDisplay*1000 ms after onCreate, so with the default of
						// 1 the cover shows for one second; this activity is not finished and
						// stays below FlipPage.
						Intent i = new Intent(CapricornStart.this, FlipPage.class);
						// set in bundle
						i.putExtras(capricornBundle());
						startActivity(i); 
					}
				}, welcomeScreenDisplay*1000);
			}
		}
    }

    // load the configuration file
	private void loadConfig() {
		
		// getExtras returns null when the intent carries no extras, and then every field keeps its
		// initial value.
		Bundle b = getIntent().getExtras();
		
		if (b!=null) {
			TITLE_NAME = b.getString("TITLE_NAME");
			NO_OF_PAGE = b.getInt("NO_OF_PAGE", 0);
			L_TO_R = b.getBoolean("L_TO_R", true);
			IS_REPEATABLE = b.getBoolean("IS_REPEATABLE", false);
			IMG_HEIGHT = b.getFloat("IMG_HEIGHT", 0);
			IMG_WIDTH = b.getFloat("IMG_WIDTH", 0);
			TBN_HEIGHT = b.getFloat("TBN_HEIGHT", 0);
			IS_SCALE_LAND_WIDTH = b.getBoolean("IS_SCALE_LAND_WIDTH", false);
			// With extras present but this key absent the width becomes 1200, not the field's
			// initial 2000.
			MAX_SCALED_LAND_WIDTH = b.getInt("MAX_SCALED_LAND_WIDTH", 1200);
			IS_EXP = b.getBoolean("IS_EXP", false);
			MAIN_EXP_VER = b.getInt("MAIN_EXP_VER", 1);
			PATCH_EXP_VER = b.getInt("PATCH_EXP_VER", 1);
			// This size is the exact byte length that expansionFilesDelivered requires of the main
			// file.
			MAIN_EXP_SIZE = b.getLong("MAIN_EXP_SIZE", 1L);
			TITLE_ID = b.getString("TITLE_ID");
			GEMINI_PATH = b.getString("GEMINI_PATH");
			IS_GEMINI = b.getBoolean("IS_GEMINI", false);
		}
		
	}

	// to convert configuration into bundle
	private Bundle capricornBundle() {		
		Bundle b = new Bundle();
		b.putString("TITLE_ID", TITLE_ID);
		b.putString("TITLE_NAME", TITLE_NAME);
		b.putInt("NO_OF_PAGE", NO_OF_PAGE);
		b.putBoolean("L_TO_R", L_TO_R);
		b.putBoolean("IS_REPEATABLE", IS_REPEATABLE);
		b.putFloat("IMG_HEIGHT", IMG_HEIGHT);
		b.putFloat("IMG_WIDTH", IMG_WIDTH);
		b.putFloat("TBN_HEIGHT", TBN_HEIGHT);
		b.putInt("MAX_SCALED_LAND_WIDTH", MAX_SCALED_LAND_WIDTH);
		b.putBoolean("IS_EXP", IS_EXP);
		b.putInt("MAIN_EXP_VER", MAIN_EXP_VER);
		b.putInt("PATCH_EXP_VER", PATCH_EXP_VER);
		b.putBoolean("IS_GEMINI", IS_GEMINI);
		
		return b;
	}

    /**
     * Checks only the main expansion file. Helpers builds its expected name from the main flag and
     * MAIN_EXP_VER, and doesFileExist compares its size with MAIN_EXP_SIZE. The method returns
     * false at the first file that fails, and true when all of them pass.
     */
    boolean expansionFilesDelivered() {
		XAPKFile[] xAPKS = {
		            new XAPKFile(
		                    true, // true signifies a main file
		                    MAIN_EXP_VER, // the version of the APK that the file was uploaded
		                               // against
		                    MAIN_EXP_SIZE // the length of the file in bytes
		            )
		};
		
		for (XAPKFile xf : xAPKS) {
		    String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
		    Log.i("exp file name", fileName);
		    if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false))
		        return false;
		}
		
        return true;
    }

	/**
	 * Holds the main-or-patch flag, the version and the expected byte size that
	 * expansionFilesDelivered passes to Helpers.
	 */
	private static class XAPKFile {
	    public final boolean mIsMain;
	    public final int mFileVersion;
	    public final long mFileSize;
	
	    XAPKFile(boolean isMain, int fileVersion, long fileSize) {
	        mIsMain = isMain;
	        mFileVersion = fileVersion;
	        mFileSize = fileSize;
	    }
	}
	
    @Override
    protected void onStart() {
        super.onStart();
    }    
    
    @Override
    protected void onPause() {
        super.onPause();
    }     

    @Override
    protected void onRestart() {
        super.onRestart();
    }    
    
    @Override
    protected void onResume() {
    	// Restores the splash layout, with its cover, every time the activity resumes.
    	setContentView(R.layout.splash_screen);    	
        super.onResume();
    } 
    
    @Override
    protected void onStop() {
        super.onStop();
    } 
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }	

}
