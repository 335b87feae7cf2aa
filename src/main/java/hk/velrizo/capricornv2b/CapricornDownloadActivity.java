/*
 * Starts the store download in onCreate with itself as the listener, and writes each reported
 * state into the description text of a progress layout.
 */
package hk.velrizo.capricornv2b;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.StoreDownloadService;

/**
 * Fetches a missing expansion file from the app store and shows how the download goes.
 */
public class CapricornDownloadActivity extends Activity implements StoreDownloadService.StateListener {

	TextView statusText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.status_bar_ongoing_event_progress_bar);
		// Found before startDownload is called, since state changes are written into it.
		statusText = (TextView) findViewById(R.id.description);
		StoreDownloadService.startDownload(this, this);
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		// Only these two states change the text; any other state leaves the last message shown.
		switch (newState) {
		case StoreDownloadService.STATE_CONNECTING:
			statusText.setText(R.string.state_connecting);
			break;
		case StoreDownloadService.STATE_FAILED_UNLICENSED:
			statusText.setText(R.string.state_failed_unlicensed);
			break;
		}
	}
}
