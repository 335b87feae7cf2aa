/*
 * Stand-in for the app store's expansion-file download service, which is not rebuilt here. The
 * real service fetches the file only once the store has confirmed the app's licence; this
 * stand-in's licence check always refuses, so every download ends as STATE_FAILED_UNLICENSED.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public class StoreDownloadService {

	public static final int STATE_CONNECTING = 1;
	public static final int STATE_FAILED_UNLICENSED = 2;

	/** Hears each state that a download goes through. */
	public interface StateListener {
		void onDownloadStateChanged(int newState);
	}

	/** Asks the store for the app's expansion file; the listener hears each state. */
	public static void startDownload(Context context, StateListener listener) {
		listener.onDownloadStateChanged(STATE_CONNECTING);
		if (!isLicensed(context)) {
			listener.onDownloadStateChanged(STATE_FAILED_UNLICENSED);
		}
	}

	/** The store's licence check, which no one can pass here: it always refuses. */
	private static boolean isLicensed(Context context) {
		return false;
	}
}
