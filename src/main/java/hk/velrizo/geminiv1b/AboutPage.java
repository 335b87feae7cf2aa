/*
 * Shows the help_page layout and nothing else; it keeps no state and handles no input.
 */
package hk.velrizo.geminiv1b;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen opened from the options menu: the app's name and a short text on what it is.
 */
public class AboutPage extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_page);
	}
}
