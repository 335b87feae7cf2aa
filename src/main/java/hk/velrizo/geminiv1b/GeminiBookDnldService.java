/*
 * Downloads one book's title.zip over FTP in the background and keeps the user informed while it
 * runs. onHandleIntent reads the book details and paths from the intent, loads preferences, posts
 * an ongoing progress notification, connects, and changes to FTP_DIR/bookID. It then deletes any
 * old copy, appends the title's details to bookshelf_list.txt, marks the book as downloading in
 * preferences, and broadcasts the DOWNLOADING state. ftpDownload reports every write's running
 * byte count to updateDnldProgNotif, which reports the final outcome once the count reaches
 * bookSize or -1 signals failure. endNormal and endDnldNotif let onDestroy decide whether a
 * failure still has to be reported.
 */
package hk.velrizo.geminiv1b;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class GeminiBookDnldService extends IntentService {

	/**
	 * Action of every broadcast sent by updateDnldButton; receivers read the DNLD_BUTTON_STATUS
	 * and DNLDING_BOOK_ID extras.
	 */
	public static final String GEMINI_DNLD_PROGRESS = "com.client.gaitlink.GeminiRefreshService.action.GEMINI_DNLD_PROGRESS";

	/**
	 * Static and set only by getBookDnldBundle; getGeminiPreferences builds the preference file
	 * name from it, so the bundle must be read first.
	 */
	static String PACKAGE_NAME;
	/**
	 * Button states sent in the broadcast: DOWNLOADED after completion, DOWNLOADING when the
	 * transfer starts, UNDOWNLOADED after failure.
	 */
	final int DOWNLOADED = 0;
	final int DOWNLOADING = 1;
	final int UNDOWNLOADED = 2;
	static int NO_OF_ENTRY = 7;
	static int NO_OF_PAGE = 4;
	static int NO_OF_AD = 10;
	String[] entryStatus = new String[NO_OF_ENTRY];
	static SimpleDateFormat sdf_YYYYMMDD = new SimpleDateFormat("yyyyMMdd");
	String todayDtYMD;
	Bundle bkgBundle;
	//variables from bookstore shelf 
	DnldTitle avlTitle;
	int bookSize;
	int noOfDnldTitle;
	String bookID;
	String bookTitle;
	String dnldingTitle;
	String GEMINI_PATH;
	String FTP_DIR;
	/**
	 * With prevProg at 0, the first update is shown at 1024001 bytes, and the next one only once
	 * the count passes that value plus 1024000.
	 */
	static int DNLD_UPD_THRESHOLD = 1024000;// bytes between progress notification updates
	public FTPClient mFTPClient = null;
	/**
	 * Byte count last shown in the notification; reset for every intent because instance fields
	 * outlive a single onHandleIntent call.
	 */
	int prevProg = 0;
	/**
	 * endNormal is set only after a successful transfer; endDnldNotif is set as soon as a final
	 * outcome has been reported.
	 */
	boolean endNormal = false;
	boolean endDnldNotif = false;
	NotificationManager progNotifMgr;
	Notification progNotif;
	
	final String[] dnldTitleDetlPrefID = GeminiMain.dnldTitleDetlPrefID;
	String[] dnldTitleDetlString = new String[13];
	
	SharedPreferences geminiPref;
	
	Intent mainIntent;

	public GeminiBookDnldService() {
		super("hk.velrizo.geminiv1_bookdnld");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		endNormal = false;
	}

	/**
	 * Joins fields 0 to 12 of avlTitle, each trimmed, with commas in index order, and adds them as
	 * one line; I/O errors are printed and otherwise ignored.
	 */
	private void addDnldTitle() {

		String dnldFieldCsv = "";

		for (int j=0; j<13; j++) {
			if (j == 0) dnldFieldCsv = avlTitle.getDnldDetlInString(j).trim();
			else dnldFieldCsv = dnldFieldCsv + "," + avlTitle.getDnldDetlInString(j).trim();

		}

		try {
			File dnldTitleFile = new File(GEMINI_PATH + "/bookshelf_list.txt");

			// Append mode keeps the lines written for earlier titles.
			FileOutputStream fOut = new FileOutputStream(dnldTitleFile, true);
			BufferedWriter mWriter = new BufferedWriter(new OutputStreamWriter(fOut));
			try {
				mWriter.write(dnldFieldCsv);
				mWriter.newLine();
			} finally {
				mWriter.close();
			}
			fOut.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Truncates the destination file and returns retrieveFile's result; any exception reports
	 * failure (-1) to the notification and returns false.
	 */
	public boolean ftpDownload(String srcFilePath, String desFilePath) {
		boolean status = false;
		FileOutputStream desFileStream = null;

		try {
			desFileStream = new FileOutputStream(desFilePath, false);
			// report the byte count to the progress notification as data is written
			CountingOutputStream cos = new CountingOutputStream(desFileStream) {
				@Override
				protected void beforeWrite(int n){
					// The super call adds n to the count first, so getCount already includes the
					// bytes about to be written; the last chunk therefore makes the count equal
					// the file length, which completes the notification when it matches bookSize.
					super.beforeWrite(n);
					updateDnldProgNotif(getCount());
				}
			};

			// Blocks until the transfer ends, so the progress callbacks run on this worker thread.
			status = mFTPClient.retrieveFile(srcFilePath, cos);

			desFileStream.close();
		} catch (Exception e) {
			updateDnldProgNotif(-1);
			try { if (desFileStream != null) desFileStream.close(); } catch (IOException e2) { }
		}
		return status;

	}

	/**
	 * Creates a new client on each call. Returns the login result only when the connect reply is
	 * positive; binary type keeps the zip intact. Any exception disconnects and returns false.
	 */
	public boolean ftpConnect(String host, String username, String password, int port) {
		try
		{
			mFTPClient = new FTPClient();
			// connecting to the host
			mFTPClient.connect(host, port);

			// now check the reply code, if positive mean connection success
			if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
				// login using username & password
				boolean status = mFTPClient.login(username, password);

				// Set File Type to BINARY
				mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);

				// Turn passive on
				mFTPClient.enterLocalPassiveMode();

				return status;
			}
		}
		catch(Exception e)
		{
			ftpDisconnect();
		}
		return false;
	}

	/**
	 * If logout throws, it still tries to disconnect and returns false, so a failed or partly
	 * closed session never leaves this method with an exception.
	 */
	public boolean ftpDisconnect() {

		try {
			mFTPClient.logout();
			mFTPClient.disconnect();
			return true;
		} catch (Exception e) {
			try { mFTPClient.disconnect(); } catch (Exception e2) { }

		}
		return false;

	}

	/**
	 * Codes: 1 success, 2 partly failed, 3 failed; any other code leaves the text empty. Id 1
	 * makes a newer result replace an older one, auto-cancel removes it on tap, and insistent
	 * repeats its alert until the user looks at it.
	 */
	private void sendNote(int result) {

		NotificationManager dnldNoticeMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		CharSequence noticeDnldResult = "";
		switch(result) {
		case 1: noticeDnldResult = getResources().getString(R.string.download_successful); break;
		case 2: noticeDnldResult = getResources().getString(R.string.download_partly_failed); break;
		case 3: noticeDnldResult = getResources().getString(R.string.download_failed); break;
		default: break;
		}

		long when = System.currentTimeMillis();
		Notification notification = new Notification(R.drawable.icon, noticeDnldResult, when);
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

		Context context = getApplicationContext();
		CharSequence contentTitle = getResources().getString(R.string.app_name);
		CharSequence contentText = bookTitle + " " + noticeDnldResult; 

		Intent notificationIntent = new Intent(this, GeminiMain.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		dnldNoticeMgr.notify(1, notification);

	}

	/**
	 * Keys that are missing give "" and 0; the 13 detail strings are read in the same order as
	 * dnldTitleDetlPrefID.
	 */
	private void getGeminiPreferences() {
		// get preferences' value
		geminiPref = getSharedPreferences(PACKAGE_NAME+"_preferences",
				Context.MODE_PRIVATE);
		
		for (int i=0;i<13;i++) {
			
			dnldTitleDetlString[i] = geminiPref.getString(dnldTitleDetlPrefID[i], "");
			
		}
		dnldingTitle = geminiPref.getString("DNLDING_TITLE", "");
		
		noOfDnldTitle = geminiPref.getInt("NO_DNLD_TITLE", 0);
	}

	/**
	 * Uses detail index 0 as the id, 3 as the size in bytes and 4 as the title; a size that is not
	 * numeric makes parseInt throw. With no bundle, id and title are empty and the size is 0.
	 */
	private void getBookDnldBundle() {

		if (bkgBundle != null) {

			avlTitle = bkgBundle.getParcelable("AVL_DNLD_TITLE");

			bookID = avlTitle.getDnldDetlInString(0);
			bookTitle = avlTitle.getDnldDetlInString(4);
			bookSize = Integer.parseInt(avlTitle.getDnldDetlInString(3));

			PACKAGE_NAME = bkgBundle.getString("PACKAGE_NAME");
			GEMINI_PATH = bkgBundle.getString("GEMINI_PATH");
			FTP_DIR = bkgBundle.getString("FTP_DIR");

		} else {
			bookID ="";
			bookTitle = "";
			bookSize = 0;
		}
	}

	/**
	 * Id 42 is shared with updateDnldProgNotif, which updates and cancels it. The ongoing flag
	 * keeps it from being swiped away, and tapping it opens GeminiMain on the Bookshelf screen.
	 * The bar runs from 0 to bookSize.
	 */
	private void createDnldProgNotif() {

		Intent notifIntent = new Intent(this, GeminiMain.class);
		Bundle actBundle = new Bundle();
		actBundle.putString("TGT_SCN", "Bookshelf");
		notifIntent.putExtras(actBundle);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notifIntent, 0);
		progNotif = new Notification(R.drawable.icon,
				bookTitle + getResources().getString(R.string.downloading_title), System.currentTimeMillis());
		progNotif.flags |= Notification.FLAG_ONGOING_EVENT;

		progNotif.contentView = new RemoteViews(getApplicationContext().getPackageName(),
				R.layout.download_progress);
		progNotif.contentIntent = contentIntent;
		progNotif.contentView.setImageViewResource(R.id.status_icon, R.drawable.ic_menu_save);
		progNotif.contentView.setTextViewText(R.id.status_text, bookTitle + getResources().getString(R.string.downloading_title));
		progNotif.contentView.setProgressBar(R.id.status_progress, bookSize, 0, false);
		// send notification

		progNotifMgr = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
		progNotifMgr.notify(42, progNotif);

	}

	/**
	 * -1 means failure and bookSize means completion; any other value is a running byte count. For
	 * example, with bookSize 5000000, a count of 1100000 redraws the bar, and 2000000 is skipped
	 * because it does not exceed 1100000 + 1024000.
	 */
	private void updateDnldProgNotif(int prog) {

		// if complete or failed, finish up; otherwise update progress

		if (prog == bookSize || prog == -1) {

			// Set first so that onDestroy and the throttled branch below do nothing further once
			// the outcome is known.
			endDnldNotif = true;
			//remove this title from downloadingTitle
			removeDnldingTitle();
			if (prog == bookSize) {
				Handler h = new Handler();
				Runnable r = new Runnable() {
					@Override
					public void run() {
						h.postDelayed(this, 1000);
					}
            	};             
				h.postDelayed(r, 1000);
				h.removeCallbacks(r);
				updateDnldButton(DOWNLOADED);
				sendNote(1);
			} 
			if (prog == -1) { 
				updateDnldButton(UNDOWNLOADED);
				sendNote(3);
			}

			// Removes the ongoing progress notification in both outcomes; the result notice from
			// sendNote stays.
			progNotifMgr.cancel(42);

		} else {

			if (prog > prevProg + DNLD_UPD_THRESHOLD) {
				// Progress callbacks that arrive after the outcome has been reported must not post
				// id 42 again.
				if (!endDnldNotif) {
					progNotif.contentView.setProgressBar(R.id.status_progress, bookSize, prog, false);
					progNotif.contentView.setTextViewText(R.id.status_text, 
							getResources().getString(R.string.downloaded_text) 
							+ String.valueOf(prog) + " / " + String.valueOf(bookSize));

					progNotifMgr.notify(42, progNotif);

					prevProg = prog;
				}
			}
		}
	}

	/**
	 * Committing synchronously and updating the field together keeps the stored value and
	 * dnldingTitle in step; onDestroy checks the field.
	 */
	private void writeDnldingTitle() {

		SharedPreferences.Editor prefsEditor = geminiPref.edit();

		prefsEditor.putString("DNLDING_TITLE", bookID);
		dnldingTitle = bookID;

		// any changes remember to commit
		prefsEditor.commit();	

	}

	private void removeDnldingTitle() {

		SharedPreferences.Editor prefsEditor = geminiPref.edit();

		prefsEditor.putString("DNLDING_TITLE", "");
		prefsEditor.commit();
		dnldingTitle = "";	

	}

	/**
	 * The single mainIntent is reused, so each call overwrites the previous extras before
	 * broadcasting.
	 */
	private void updateDnldButton(int status) {
		//sending a broadcast so that it can be handled by the main activity
		mainIntent.putExtra("DNLD_BUTTON_STATUS", status);
		mainIntent.putExtra("DNLDING_BOOK_ID", bookID);
		sendBroadcast(mainIntent);
	} 

	/**
	 * IntentService calls this after onHandleIntent returns; a download that ended neither
	 * normally nor with a reported outcome is reported as failed and its connection closed here.
	 */
	@Override 
	public void onDestroy() { 
		super.onDestroy();

		// a title still marked as downloading means the download did not complete
		if (!dnldingTitle.equals("")) {
			sendNote(3);
		} 

		// A failure that updateDnldProgNotif has already reported is not reported again
		if (!endNormal && !endDnldNotif) {	

			updateDnldProgNotif(-1);

			ftpDisconnect();
		}

		stopSelf();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		bkgBundle = intent.getExtras();

		mainIntent = new Intent(GEMINI_DNLD_PROGRESS);

		// Resets progress state from any earlier intent handled by this same instance.
		prevProg = 0;
		endDnldNotif = false;

		//Retrieve book info bundle
		getBookDnldBundle();
		//Retrieve preferences
		getGeminiPreferences();
		//create a progress notification
		createDnldProgNotif();

		try	{
			//check FTP connection at the start			
			if (!ftpConnect("ftp.bookstore.example", "public", "FTP_PASSWORD_PLACEHOLDER", 21)) {

				Toast toast = Toast.makeText(this, getResources().getString(R.string.connection_failed), Toast.LENGTH_LONG);
				toast.show();
				Log.i("Trial","FTP Connect");

				ftpDisconnect();

				updateDnldProgNotif(-1);

				stopSelf();
				return;

			} else {

				// The download below asks for plain "title.zip", so it relies on this directory
				// change.
				mFTPClient.changeWorkingDirectory(FTP_DIR + "/" + bookID);
			}

		} catch (Exception e) {
			Toast toast = Toast.makeText(this, getResources().getString(R.string.connection_failed), Toast.LENGTH_LONG);
			toast.show();
			ftpDisconnect();

			updateDnldProgNotif(-1);

			stopSelf();
			return;
		}

		//Download the title

		//delete existing file if exist and prepare source and destination file paths
		File wrkFile = new File(GEMINI_PATH + "/" + bookID + "/title.zip");
		//clear the downloading title first

		removeDnldingTitle();

		// Deleting first ensures the file present after the transfer comes only from this
		// download.
		if (wrkFile.exists()) { wrkFile.delete(); }

		//get downloading title detail and append it as a line of a csv file (across different titles)

		addDnldTitle();

		//mark the bookID as the downloading title
		writeDnldingTitle();

		//set download button to downloading mode
		updateDnldButton(DOWNLOADING);

		// download from FTP server
		boolean status = true;
		String srcFileName = "title.zip";
		String toFileName = GEMINI_PATH + "/" + bookID + "/title.zip";

		try {
			// status is always true here.
			if (status) status = ftpDownload(srcFileName, toFileName);
		} 
		catch (Exception e) {
			updateDnldProgNotif(-1);
			stopSelf();
			return;
		}

		if (!status) {
			ftpDisconnect();

			updateDnldProgNotif(-1);

			stopSelf();

		} else {

			ftpDisconnect();
			// Marks the run as successful so that onDestroy reports no failure.
			endNormal = true;
		}
	}
}
