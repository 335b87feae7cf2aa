/*
 * Shows a splash image for a fixed delay, then opens GeminiMain on the "Bookshelf" screen and
 * finishes itself. Launch settings are copied from the starting intent's extras into static
 * fields. loadConfig runs in onCreate before the delayed task is posted, so the task passes
 * PACKAGE_NAME and FTP_DIR on to the main activity. If the splash is destroyed first, onDestroy
 * drops the pending launch.
 */
package hk.velrizo.geminiv1b;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

public class GeminiStart extends Activity {
	//This activity is a system intro page/welcome page

	// Global variables
	static String PACKAGE_NAME = "";
	/**
	 * Delay in seconds, multiplied by 1000 when posted, so 2 waits 2000 ms.
	 */
	static int welcomeScreenDisplay=2;
	static String GEMINI_PATH = "";
	static String FTP_DIR = "";
	static String BOOKSTORE_NAME = "";
	static String BOOKSHELF_NAME = "";
	static int BOOKSTORE_COVER_WIDTH = 0;
	static int BOOKSTORE_COVER_HEIGHT = 0;
	static int BOOKSHELF_COVER_WIDTH = 0;
	static int BOOKSHELF_COVER_HEIGHT = 0;
	static int MAX_BOOKSTORE_ENTRY = 0;

	boolean welcEntry=false;
	Handler welcomeHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load Config
		setContentView(R.layout.welcome_page);
		loadConfig();
		ImageView splashImg = (ImageView)findViewById(R.id.splash_opening);
		// The image is given the display's pixel width as its minimum width, so it spans the
		// screen.
		splashImg.setMinimumWidth(getWindowManager().getDefaultDisplay().getWidth());
		splashImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.splash_image));
		
		welcomeHandler.postDelayed(new Runnable(){ 
	         public void run() { 		      
	             /* Create an intent that will start the main activity. */
	             Intent mainIntent = new Intent(GeminiStart.this,
	                     GeminiMain.class);
	             
	             Bundle mainBundle = new Bundle();
	             mainBundle.putString("TGT_SCN","Bookshelf");
	             mainBundle.putString("PACKAGE_NAME",PACKAGE_NAME);
	             mainBundle.putString("FTP_DIR",FTP_DIR);
	             mainIntent.putExtras(mainBundle);
	         
	             GeminiStart.this.startActivity(mainIntent);
	             // The splash is finished so going back from the main activity does not return to
	             // it.
	             GeminiStart.this.finish();
	         }
	     }, welcomeScreenDisplay*1000); 
	}

	private void loadConfig(){
		Bundle gnrBundle = getIntent().getExtras();
		// With no extras, the statics keep their current values: empty strings and zeros at first,
		// or values from an earlier launch, since static fields outlive the activity.
		if(gnrBundle!=null){
			// getString gives null for a missing key, so these fields can become null, while the
			// getInt calls fall back to 0.
			FTP_DIR = gnrBundle.getString("FTP_DIR");
			BOOKSTORE_NAME = gnrBundle.getString("BOOKSTORE_NAME");
			BOOKSHELF_NAME = gnrBundle.getString("BOOKSHELF_NAME");	
			BOOKSTORE_COVER_WIDTH = gnrBundle.getInt("BOOKSTORE_COVER_WIDTH",0);
			BOOKSTORE_COVER_HEIGHT = gnrBundle.getInt("BOOKSTORE_COVER_HEIGHT",0);
			BOOKSHELF_COVER_WIDTH = gnrBundle.getInt("BOOKSHELF_COVER_WIDTH",0);
			BOOKSHELF_COVER_HEIGHT = gnrBundle.getInt("BOOKSHELF_COVER_HEIGHT",0);
			MAX_BOOKSTORE_ENTRY = gnrBundle.getInt("MAX_BOOKSTORE_ENTRY",0);
			GEMINI_PATH = gnrBundle.getString("GEMINI_PATH");
			PACKAGE_NAME = gnrBundle.getString("PACKAGE_NAME");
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
        super.onResume();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        // A launch still pending when the splash is left is dropped.
        welcomeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
