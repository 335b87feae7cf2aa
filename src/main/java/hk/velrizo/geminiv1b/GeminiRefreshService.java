/*
 * Refreshes the local bookstore catalogue from the FTP server. onHandleIntent takes the previous
 * catalogue (folder names, version numbers, count) and the paths from the intent, connects,
 * downloads banner_portrait.jpg and updates.zip into GEMINI_PATH, then disconnects and parses
 * book_id.csv from the zip. For each listed folder inside GEMINI_PATH it creates the folder,
 * compares the new version number with the old one for the same name, and fetches any cover or
 * preview image that is missing, empty or outdated, opening a new connection for each image.
 * sendDnldStatus broadcasts each stage and resets the REFRESHING preference. The closing
 * notification reports full success (1) or partial failure (2).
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
import android.widget.Toast;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class GeminiRefreshService extends IntentService {

	/**
	 * Action of every status broadcast; the REFRESH_STATUS extra holds Failed, Refreshing,
	 * UpdatesZipFailed or AllDone.
	 */
	public static final String GEMINI_PROGRESS = "com.client.gaitlink.GeminiRefreshService.action.GEMINI_PROGRESS";

	static SimpleDateFormat sdf_YYYYMMDD = new SimpleDateFormat("yyyyMMdd");
	String todayDtYMD;
	Bundle bkgBundle;
	String GEMINI_PATH;
	String FTP_DIR;
	//other variables 
	int prevProg = 0;
	public FTPClient mFTPClient = null;
	Intent mainIntent;
	SharedPreferences geminiPref;

	/**
	 * Parallel arrays describing the catalogue before this refresh; only the first origNoOfEntry
	 * elements are compared.
	 */
	int[] origBkstrDlup;
	String[] origBkstrFldName;
	int origNoOfEntry;
	/**
	 * Six images per catalogue folder, each fetched from the server folder of the same name.
	 */
	String[] folderImg = {"cover.jpg","Preview1.jpg","Preview2.jpg","Preview3.jpg","Preview4.jpg","Preview5.jpg"};

	public GeminiRefreshService() {
		super("hk.velrizo.geiminiv1_refresh");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	private void getGeminiPreferences() {
		// get preferences' value
		geminiPref = getSharedPreferences(getResources().getString(R.string.package_name)+"_preferences",
				Context.MODE_PRIVATE);

	}

	/**
	 * Every call, whatever the status, also stores REFRESHING as false with a synchronous commit.
	 */
	public void sendDnldStatus(String status) {

		//sending a broadcast so that it can be handled by the main activity
		mainIntent.putExtra("REFRESH_STATUS", status);
		sendBroadcast(mainIntent);

		//resets the refreshing status
		SharedPreferences.Editor prefsEditor = geminiPref.edit();
		prefsEditor.putBoolean("REFRESHING", false);

		// any changes remember to commit
		prefsEditor.commit();
	} 

	/**
	 * Truncates the destination file and returns retrieveFile's result; exceptions are caught
	 * here, so callers see a failure only as false.
	 */
	public boolean ftpDownload(String srcFilePath, String desFilePath) {
		boolean status = false;
		FileOutputStream desFileStream = null;
		try {
			desFileStream = new FileOutputStream(desFilePath, false);
			status = mFTPClient.retrieveFile(srcFilePath, desFileStream);

			desFileStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			try { if (desFileStream != null) desFileStream.close(); } catch (IOException e2) { }
		}
		return status;

	}

	/**
	 * Returns true only when login succeeds and the directory change to FTP_DIR runs; on any
	 * failure it shows a toast, disconnects and broadcasts Failed itself.
	 */
	public boolean startConnection() {
		try	{	
			if (!ftpConnect("ftp.bookstore.example", "public", "FTP_PASSWORD_PLACEHOLDER", 21)) {

				Toast toast = Toast.makeText(this, getResources().getString(R.string.connection_failed), Toast.LENGTH_LONG);
				toast.show();
				ftpDisconnect();

				sendDnldStatus("Failed");

			} else {

				mFTPClient.changeWorkingDirectory(FTP_DIR);
				return true;

			}
		} catch (Exception e) {

			Toast toast = Toast.makeText(this, getResources().getString(R.string.connection_failed), Toast.LENGTH_LONG);
			toast.show();

			ftpDisconnect();

			sendDnldStatus("Failed");

		}
		return false;
	}

	/**
	 * Closes the session and asks for garbage collection.
	 */
	public void endConnection() {
		ftpDisconnect();
		System.gc();
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. Adding the separator
	 * stops a sibling such as /x/books2 from matching base /x/books, and base /x/books with target
	 * /x/books/../c resolves to /x/c and is rejected. A path that cannot be resolved counts as
	 * outside.
	 */
	private static boolean isWithinDir(File baseDir, File target) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Same connect logic as the book download service: new client, positive reply check, login
	 * result returned, binary passive mode.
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
	 * Same result codes as sendNote in the book service; tapping opens GeminiMain on the Bookstore
	 * screen, and id 1 replaces any earlier result notice.
	 */
	private void sendNotif(int result) {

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
		CharSequence contentTitle = getResources().getString(R.string.app_name) + getResources().getString(R.string.bookstore_update); 
		CharSequence contentText = noticeDnldResult; 

		Intent notificationIntent = new Intent(this, GeminiMain.class);
		Bundle actBundle = new Bundle();
		actBundle.putString("TGT_SCN", "Bookstore");
		notificationIntent.putExtras(actBundle);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		dnldNoticeMgr.notify(1, notification);

	}

	@Override 
	public void onDestroy() { 
		super.onDestroy();
	}

	@Override                     
	protected void onHandleIntent(Intent intent) {

		// With no extras, the catalogue arrays and paths keep their earlier values, which are null
		// for a new instance.
		bkgBundle = intent.getExtras();

		mainIntent = new Intent(GEMINI_PROGRESS);

		prevProg = 0;

		if (bkgBundle != null) {
			origBkstrFldName = bkgBundle.getStringArray("BOOK_FLD");
			origBkstrDlup = bkgBundle.getIntArray("DNLD_DLUP");
			origNoOfEntry = bkgBundle.getInt("NO_OF_ENTRY");

			GEMINI_PATH = bkgBundle.getString("GEMINI_PATH");
			FTP_DIR = bkgBundle.getString("FTP_DIR");
		}

		//Retrieve preferences
		getGeminiPreferences();

		//check FTP connection at the start	
		if (!startConnection()) {
			endConnection();
			sendDnldStatus("Failed");
			return;
		} else {
			Toast toast = Toast.makeText(this, getResources().getString(R.string.refreshing_text), Toast.LENGTH_SHORT);
			toast.show();
		}

		// 0 means nothing has failed so far; 2 marks at least one skipped entry or failed image.
		int refreshResult = 0;
		sendDnldStatus("Refreshing");

		//downloading the latest banner
		//delete existing banner_portrait file if exists 
		File bannerFile = new File(GEMINI_PATH + "/banner_portrait.jpg");
		// Removes the old banner so a failed download cannot leave it looking current.
		if (bannerFile.exists()) { bannerFile.delete(); }

		boolean status = true;
		String srcFileName = "banner_portrait.jpg";
		String toFileName = GEMINI_PATH + "/banner_portrait.jpg";

		//download banner_portrait.jpg
		try {
			if (status) status = ftpDownload(srcFileName, toFileName);
		} 
		catch (Exception e) {
			sendDnldStatus("UpdatesZipFailed");
			sendNotif(3);

			endConnection();
			return;
		}

		if (!status) {

			sendDnldStatus("UpdatesZipFailed");
			sendNotif(3);

			endConnection();
			return;
		} else {

			//refresh updates.zip file
			File wrkFile = new File(GEMINI_PATH + "/updates.zip");
			if (wrkFile.exists()) { wrkFile.delete(); }

			//downloading updates.zip from the cloud
			srcFileName = "updates.zip";
			toFileName = GEMINI_PATH + "/updates.zip";

			//download updates.zip
			status = true;
			try {
				if (status) status = ftpDownload(srcFileName, toFileName);
			} 
			catch (Exception e) {
				sendDnldStatus("UpdatesZipFailed");
				sendNotif(3);

				endConnection();
				return;
			}

			if (!status) {
				sendDnldStatus("UpdatesZipFailed");
				sendNotif(3);

				endConnection();
				return;
			} else {
				// Closes the session before the slow per-entry work, because each missing image
				// opens its own connection below.
				endConnection();

				ZipResourceFile updateFile;
				try {
					updateFile = new ZipResourceFile(GEMINI_PATH + "/updates.zip");			
				} catch (IOException e) {
					e.printStackTrace();

					sendDnldStatus("UpdatesZipFailed");
					sendNotif(3);

					return;
				}

				//read book_id.csv from updates.zip
				InputStream ifs;
				int noOfEntry = 0;

				//return the values
				String[] bkstrFldName = new String[getResources().getInteger(R.integer.max_bookstore_entry)];
				int[] bkstrDlup = new int[getResources().getInteger(R.integer.max_bookstore_entry)];

				try {
					ifs = updateFile.getInputStream("book_id.csv");
					BufferedReader br = new BufferedReader(new InputStreamReader(ifs));
					String line = "";
					try {
						//skip first line
						br.readLine();
						line = br.readLine();

						// Entries past the configured maximum are not fetched.
						while (line != null && !line.equals("") && noOfEntry < bkstrFldName.length) {
							//this way I expect the delimiter to be comma only
							int pos = line.indexOf(",");
							bkstrFldName[noOfEntry] =  line.substring(0, pos);
							int pos2 = line.indexOf(",", pos+1); 
							if (pos2 == -1) bkstrDlup[noOfEntry] = Integer.parseInt(line.substring(pos+1, line.length()));
							else 
								bkstrDlup[noOfEntry] = Integer.parseInt(line.substring(pos+1, pos2));

							noOfEntry++;
							line = br.readLine();
						}
						ifs.close();
					} catch (IOException e) {
						sendDnldStatus("UpdatesZipFailed");
						sendNotif(3);

						e.printStackTrace();
						return;
					}

				} catch (IOException e3) {
					sendDnldStatus("UpdatesZipFailed");
					sendNotif(3);

					e3.printStackTrace();
					return;
				}

				for (int i = 0; i < noOfEntry; i++) {

					boolean needUpdate = false;
					//create folder for each entry where relevant
					File newDir = new File(GEMINI_PATH + "/" + bkstrFldName[i] + "/");
					// An entry whose name resolves outside GEMINI_PATH is skipped and counted as a
					// partial failure.
					if (!isWithinDir(new File(GEMINI_PATH + "/"), newDir)) {
						refreshResult = 2;
						continue;
					}
					if (!newDir.exists()) { newDir.mkdirs(); }
					//check if show the need to update (when bkstrDlup > origBkstrDlup)
					//find the index of bkstrFldName[i] in origBkstrFldName
					for (int k = 0; k < origNoOfEntry; k++) {
						if (bkstrFldName[i].equals(origBkstrFldName[k])) {
							if (bkstrDlup[i] > origBkstrDlup[k]) needUpdate = true;
							break;
						}
					}
					for (int j = 0; j < folderImg.length; j++) {
						//download from FTP if not exist in local
						srcFileName = bkstrFldName[i] + "/" + folderImg[j];
						toFileName = GEMINI_PATH + "/" + bkstrFldName[i] + "/" + folderImg[j];
						File imgFile = new File(toFileName);

						//delete the image file if it needs an update, or if it is empty so it is downloaded again
						if ((imgFile.exists() && needUpdate) || imgFile.length() == 0) {
							imgFile.delete();
						}

						// After any deletion, whether the file exists decides if it must be
						// fetched.
						status = new File(toFileName).exists();

						if (!status) {
							//check FTP connection before each download
							if (!startConnection()) {
								endConnection();
								sendDnldStatus("Failed");
								return;
							}

							status = true;
							try {
								if (status) status = ftpDownload(srcFileName, toFileName);
							} 
							catch (Exception e) {
								status = false;
							}

							if (!status) {

								refreshResult = 2;
							}
							endConnection();
						}
					}

				}

				//If everything goes smoothly, refreshResult will remain 0
				if (refreshResult == 0) refreshResult = 1;

				sendNotif(refreshResult);

				endConnection();

				sendDnldStatus("AllDone");

				stopSelf();

			}

		}

	}
}
