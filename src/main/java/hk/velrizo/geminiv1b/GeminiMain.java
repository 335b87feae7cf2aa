/*
 * Runs the two-screen book app, with a ViewFlipper holding a bookshelf of downloaded titles read
 * from bookshelf_list.txt and a bookstore of available titles read from updates.zip, both under
 * the app's external files directory. onCreate reads resources and shared preferences and sizes
 * the banner, then builds the store grid (book_id.csv first, then each title's info.txt) and the
 * shelf grid, and only then picks the screen to show. A refresh service and a book download
 * service report back through broadcasts that onResume registers and onPause unregisters: the
 * refresh receiver rebuilds the store and cycles the banner, and the download receiver rereads the
 * shelf list. Shared preferences hold the ID of the title being downloaded, the refreshing flag
 * and whether the banner is shown. Both title lists use 13 comma-separated fields per line,
 * indexed by the DNLD_ constants.
 */
package hk.velrizo.geminiv1b;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

import org.apache.commons.net.ftp.FTPClient;

public class GeminiMain extends Activity {

	/**
	 * Set in onCreate and again in onResume to the app's external files directory; every file path
	 * here (updates.zip, bookshelf_list.txt, banner_portrait.jpg, each title.zip) is built from
	 * it, so it must be set before any loader runs.
	 */
	static public String EXP_PATH;

	static int NO_OF_ENTRY = 7;
	/**
	 * Number of comma-separated fields in each title line of book_id.csv and bookshelf_list.txt;
	 * it also sizes dnldTitleDetlPrefID and dnldTitleDetlString, so every DNLD_ index below must
	 * stay within 0..12.
	 */
	static final int NO_OF_DNLD_STRING = 13;

	static SimpleDateFormat sdf_DDMM = new SimpleDateFormat("dd/MM");
	static SimpleDateFormat sdf_YYYYMMDD = new SimpleDateFormat("yyyyMMdd");
	// Calendar
	Calendar waitNow;

	String[] daysOfWeek = {"Sun","Mon","Tue","Wed","Thu","Fri","Sat"};
	String[] calText = new String[NO_OF_ENTRY];

	Calendar[] waitStart =  new Calendar[NO_OF_ENTRY];
	Calendar[] calDate = new Calendar[NO_OF_ENTRY];
	String[] calDateYMD = new String[NO_OF_ENTRY];
	boolean[] calDateHldy = new boolean[NO_OF_ENTRY];

	TextView dateTitle1,dateTitle2,dateTitle3,dateTitle4,dateTitle5,dateTitle6,dateTitle7;
	TextView dateText1,dateText2,dateText3,dateText4,dateText5,dateText6,dateText7;
	ImageView dateImage1,dateImage2,dateImage3,dateImage4,dateImage5,dateImage6,dateImage7;

	RelativeLayout relLayout1,relLayout2,relLayout3,relLayout4,relLayout5,relLayout6,relLayout7;

	ImageButton tmRefresh;
	ProgressBar tmProgress;

	static long WAIT_THRS = 2000L;
	static String TM_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/TM/";
	static final int UNDOWNLOADED = 2;
	static final int DOWNLOADING = 1;
	static final int DOWNLOADED = 0;

	// Flipper screens
	static final int BOOKSHELF = 0;
	/**
	 * BOOKSHELF and BOOKSTORE are child indices of the ViewFlipper, passed straight to
	 * setDisplayedChild and compared with getDisplayedChild, so they must match the child order in
	 * the gemini_main layout; getNoOfCol also takes them to pick an entry width.
	 */
	static final int BOOKSTORE = 1;

	static final int AVL_TITLE_PRICE = 1;
	static final int AVL_TITLE_SEGMENTS = 2;
	static final int AVL_SUB_TITLE = 0;

	/**
	 * Position of each field within one comma-separated title line; field 0 is the title ID, which
	 * removeDnldTitle relies on when it drops lines that start with "ID,". The order matches the
	 * keys in dnldTitleDetlPrefID.
	 */
	static final int DNLD_TITLE_DLUP = 1;
	static final int DNLD_TITLE_ID = 0;
	static final int DNLD_TITLE_SIZE = 3;
	static final int DNLD_TITLE_NAME = 4;
	static final int DNLD_NO_OF_PAGE = 5;
	static final int DNLD_IMAGE_HEIGHT = 6;
	static final int DNLD_IMAGE_WIDTH = 7;

	static final int DNLD_THUMB_HEIGHT = 8;
	static final int DNLD_MAX_SCALED_LAND_WIDTH = 9;
	static final int DNLD_RESCALE_LAND_WIDTH = 10;

	static final int DNLD_LEFT_TO_RIGHT = 11;
	static final int DNLD_IS_REPEATABLE = 12;

	static final int DNLD_SHORT_TITLE = 2;

	static int NO_OF_HLDY = 100;
	String[] macauHldy = new String[NO_OF_HLDY];
	boolean hldyReady = false;



	/**
	 * Formats a number as five zero-padded digits, e.g. 42 becomes "00042".
	 */
	NumberFormat bookIdFmt = new DecimalFormat ("00000");

	/**
	 * These defaults are overwritten in initViews with integer resources before any adapter
	 * receives them.
	 */
	static int BKSHF_COVER_WIDTH = 135;
	static int BKSHF_COVER_HEIGHT = 180;
	static int BKSTR_COVER_WIDTH = 135;
	static int BKSTR_COVER_HEIGHT = 180;

	TextView bookStoreName;
	TextView bookShelfName;
	static String BOOKSTORE_NAME = "";
	static String BOOKSHELF_NAME = "";

	static String PACKAGE_NAME = "";
	static int MAX_BOOKSTORE_ENTRY = 0;
	/**
	 * Preference keys in the same order as the DNLD_ indices, so entry DNLD_TITLE_ID is
	 * "DNLD_TITLE_ID"; getGeminiPreferences reads each one into the matching slot of
	 * dnldTitleDetlString, defaulting to "".
	 */
	static final String[] dnldTitleDetlPrefID = {"DNLD_TITLE_ID","DNLD_TITLE_DLUP","DNLD_SHORT_TITLE","DNLD_TITLE_SIZE","DNLD_TITLE_NAME",
		"DNLD_NO_OF_PAGE","DNLD_IMAGE_HEIGHT","DNLD_IMAGE_WIDTH","DNLD_THUMB_HEIGHT",
		"DNLD_MAX_SCALED_LAND_WIDTH","DNLD_RESCALE_LAND_WIDTH","DNLD_LEFT_TO_RIGHT","DNLD_IS_REPEATABLE"} ;	
	
	String[] dnldTitleDetlString = new String[NO_OF_DNLD_STRING];

	/**
	 * Store titles in book_id.csv line order; only the first NO_OF_BOOKSTORE_ENTRY slots are
	 * filled, and the grid shows them in reverse.
	 */
	DnldTitle[] avlTitle;
	/**
	 * Reset to 0 at the start of every loadBookDetailsCSV call, so a load that fails part way
	 * leaves the store grid empty rather than sized for stale data.
	 */
	static int NO_OF_BOOKSTORE_ENTRY = 0;

	BkgRefreshReceiver bkgRefreshReceiver;
	DnldProgReceiver dnldProgReceiver;
	public FTPClient mFTPClient = null;
	int daysOutSync = 0;	
	/**
	 * Broadcast action that BkgRefreshReceiver is registered for in onResume.
	 */
	public final static String GEMINI_PROGRESS = "com.client.gaitlink.GeminiRefreshService.action.GEMINI_PROGRESS";
	Intent refreshIntent;
	Bundle bkgBundle;
	Bundle statusBundle;
	/**
	 * Read from the ftp_dir string resource and handed to the refresh service in refreshOnClick.
	 */
	public static String FTP_DIR;

	ViewFlipper flipper;
	ImageView buttonRefresh;
	ProgressBar refreshProg;
	ImageView buttonDelete;
	/**
	 * While true, tapping a shelf entry asks to delete it instead of opening it; deleteOnClick
	 * toggles it, and it is forced back to false whenever the shelf becomes empty.
	 */
	boolean editMode;

	/**
	 * Number of lines in bookshelf_list.txt and the usable length of dnldedTitle;
	 * getGeminiPreferences first takes it from the NO_DNLD_TITLE preference, but
	 * reloadDnldedTitles overwrites it with the real count later in onCreate.
	 */
	int noOfDnldTitle;
	DnldTitle[] dnldedTitle;

	SharedPreferences geminiPref;
	SharedPreferences settings;

	Calendar lastUpdDt;

	/**
	 * ID of the title the download service is working on, read from the DNLDING_TITLE preference;
	 * it is passed to BookshelfAdapter and compared against a title being deleted.
	 */
	String dnldingTitle;

	GridView bookShelfTbl;
	ImageView bookshelfBkg;
	Bitmap bookshelfBkgBmp;

	FrameLayout bookStoreBaseLayout;
	FrameLayout bookStoreList;
	RelativeLayout bookStoreTopBarBack;
	RelativeLayout bannerLayout;
	ImageView bannerArrow;
	ImageView bannerImage;
	Bitmap bannerBmp;
	GridView bookStoreTbl;
	String[] bkstrTitle;
	String[] bkstrSubTitle;
	String[] bkstrPrice;
	String[] bkSize;
	String[] bkshfShortTitle;

	/**
	 * Held in fields so the confirm dialog's click listener acts on the entry that was tapped when
	 * the dialog opened.
	 */
	String deleteTitleID;
	String deleteShortTitle;

	int[] bkDnldSize;
	String dnldTitleString;
	String dnldShortTitleString;
	String dnldTitleSizeString;

	/**
	 * Persisted under SHOW_BANNER and restored in getGeminiPreferences, so the banner keeps its
	 * shown or hidden state across launches.
	 */
	boolean showBanner = true;
	/**
	 * Set true right after the banner image loads; the pre-draw listener in initLayout applies the
	 * saved banner state once and then clears it.
	 */
	boolean initBanner = false;
	/**
	 * Banner height in pixels, scaled to the screen width in initLayout; the store list is shrunk
	 * by this much while the banner is shown.
	 */
	int bannerHeight = 0;
	int bkStrLayoutHeight = 0;


	/**
	 * The call order matters: initViews must run before getGeminiPreferences, which toggles
	 * refresh views, and before the loaders, which use the cover sizes; setFlipperDisplay runs
	 * last because it needs noOfDnldTitle as set by reloadDnldedTitles.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		EXP_PATH = getExternalFilesDir(null).getAbsolutePath();

		PACKAGE_NAME = getResources().getString(R.string.package_name);
		setContentView(R.layout.gemini_main);
		
		//Get FTP_DIR from String.xml
		getMainBundle();

		initViews();
		getGeminiPreferences();
		initLayout();

		// The store loaders may switch to the store screen on failure, but setFlipperDisplay below
		// makes the final choice of screen.
		reLoadBookStoreLayout();
		reLoadBookShelfLayout();
		
		setFlipperDisplay();
	}
	
	
	private void getMainBundle()
	{
		FTP_DIR = getResources().getString(R.string.ftp_dir);
	}

	/**
	 * An empty shelf always opens the store; otherwise the TGT_SCN extra picks the screen and the
	 * shelf is the default when no extras exist. A value other than "Bookshelf" or "Bookstore"
	 * leaves the displayed child unchanged.
	 */
	private void setFlipperDisplay()
	{
		String targetScreen;
		Bundle mainBundle = getIntent().getExtras();
		if(noOfDnldTitle == 0)
		{
			targetScreen = "Bookstore";
		} 			
		else
		{
			if (mainBundle != null)
			{
				targetScreen = mainBundle.getString("TGT_SCN");
			} 
			else
			{
				targetScreen = "Bookshelf";
			}
		}
		
		if(targetScreen.equals("Bookshelf"))
		{
			flipper.setDisplayedChild(BOOKSHELF);	
		}
		else if(targetScreen.equals("Bookstore"))
		{
			flipper.setDisplayedChild(BOOKSTORE);	
		}
		
		
	}
	
	/**
	 * Animates only when moving away from the other screen, so asking for the screen already shown
	 * does nothing; the store slides in from the right and the shelf from the left, and
	 * showNext/showPrevious rely on the store being the child right after the shelf.
	 */
	private void switchFlipperDisplay(int tgtScnID)
	{
		if (tgtScnID == BOOKSTORE && flipper.getDisplayedChild() == BOOKSHELF)
		{
			flipper.setInAnimation(inFromRightAnimation());
			flipper.setOutAnimation(outToLeftAnimation());
			flipper.showNext();
		} else if (tgtScnID == BOOKSHELF && flipper.getDisplayedChild() == BOOKSTORE)
		{
			flipper.setInAnimation(inFromLeftAnimation());
			flipper.setOutAnimation(outToRightAnimation());
			flipper.showPrevious();
		}
	}

	/**
	 * Caches view references and copies the store and shelf names, cover sizes and entry limit
	 * from resources into the static fields.
	 */
	private void initViews()
	{
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		bookStoreName = (TextView)findViewById(R.id.bookStoreName);
		bookShelfName =  (TextView)findViewById(R.id.bookShelfName);
		bookStoreTbl = (GridView)findViewById(R.id.bookStoreTable);
		bookShelfTbl = (GridView)findViewById(R.id.bookShelfTable);
		buttonRefresh = (ImageView) findViewById(R.id.buttonRefresh);
		refreshProg = (ProgressBar) findViewById(R.id.refreshProg);
		buttonDelete = (ImageView) findViewById(R.id.buttonDelete);
		bookshelfBkg = (ImageView) findViewById(R.id.bookshelfBkg);
		bookStoreBaseLayout = (FrameLayout) findViewById(R.id.bookStoreLayoutBack);
		bookStoreTopBarBack = (RelativeLayout) findViewById(R.id.bookStoreTopBarBack);
		bannerLayout = (RelativeLayout) findViewById(R.id.bannerLayout);
		bannerArrow = (ImageView) findViewById(R.id.bannerArrow);        
		bannerImage = (ImageView) findViewById(R.id.bannerImage);
		bookStoreList = (FrameLayout) findViewById(R.id.bookStoreList);
		BOOKSTORE_NAME = getResources().getString(R.string.bookstore_name);
		BOOKSHELF_NAME = getResources().getString(R.string.bookshelf_name);
		BKSTR_COVER_WIDTH = getResources().getInteger(R.integer.bookstore_cover_width);
		BKSTR_COVER_HEIGHT =  getResources().getInteger(R.integer.bookstore_cover_height);
		BKSHF_COVER_WIDTH = getResources().getInteger(R.integer.bookshelf_cover_width);
		BKSHF_COVER_HEIGHT =  getResources().getInteger(R.integer.bookshelf_cover_height);
		MAX_BOOKSTORE_ENTRY = getResources().getInteger(R.integer.max_bookstore_entry);

		bookShelfName.setText(BOOKSHELF_NAME);
		bookStoreName.setText(BOOKSTORE_NAME);
	}

	private void initLayout()
	{

		// Keeps the banner's resource aspect ratio at full screen width: a 720 px screen with a
		// 480x160 banner resource gives 720/480*160 = 240. The float cast stops integer division,
		// which would give 720/480 = 1 and a height of 160.
		bannerHeight = (int)((float)getWindowManager().getDefaultDisplay().getWidth()/getResources().getInteger(R.integer.bookstore_banner_width) * getResources().getInteger(R.integer.bookstore_banner_height));             
		RelativeLayout.LayoutParams bannerParm = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,bannerHeight);
		bannerParm.addRule(RelativeLayout.BELOW, R.id.bookStoreTopBarBack);        
		bannerLayout.setLayoutParams(bannerParm);
		bookStoreList.clearAnimation();
		

		loadBannerImage();
		initBanner = true;
		// Heights are unknown until the first measure, so the saved banner state is applied in a
		// pre-draw listener; returning true lets each draw go ahead.
		ViewTreeObserver obs = bookStoreBaseLayout.getViewTreeObserver();
		obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{

			@Override
			public boolean onPreDraw()
			{
				// Acts only on the first pre-draw after initBanner is set: with the banner hidden
				// the list snaps to the full measured height, otherwise to that height minus
				// bannerHeight, using a zero-duration animation so no motion is seen.
				if (initBanner)
				{
					bkStrLayoutHeight = bookStoreBaseLayout.getMeasuredHeight();


					Log.i("onPreDraw","bkStrLayoutHeight: " + bkStrLayoutHeight);

					HeightResizeAnimation heightAnimation;
					if (!showBanner)
					{
						Animation animation = AnimationUtils.loadAnimation(GeminiMain.this ,
								R.anim.banner_hide_immed);

						bannerLayout.clearAnimation();
						bannerLayout.startAnimation(animation);

						bannerArrow.setImageDrawable(getResources().getDrawable(R.drawable.banner_arrow_down_click_color));
						heightAnimation = new HeightResizeAnimation(bookStoreList, bkStrLayoutHeight, false);

					} else
					{
						bannerArrow.setImageDrawable(getResources().getDrawable(R.drawable.banner_arrow_up_click_color));
						heightAnimation = new HeightResizeAnimation(bookStoreList, (bkStrLayoutHeight-bannerHeight), false);
					}
					heightAnimation.setDuration(0);
					bookStoreList.startAnimation(heightAnimation);

					initBanner = false;
				}

				return true;
			}

		});
	}

	private void loadBannerImage()
	{
		// The view is cleared before the old bitmap is recycled so it never draws a recycled
		// bitmap; the downloaded banner is used when present, else the bundled default.
		bannerImage.setImageBitmap(null);
		if (bannerBmp != null) {
			bannerBmp.recycle();
		}


		// No dithering and no density scaling, so the image decodes at its stored pixel size; the
		// purgeable and shareable flags let the system reclaim the pixel memory.
		BitmapFactory.Options option = new BitmapFactory.Options(); 
		option.inDither = false;
		option.inScaled = false;
		option.inPurgeable = true;
		option.inInputShareable = true;

		// Use the downloaded banner if present, otherwise the bundled default
		File bannerFile = new File(EXP_PATH +  "/banner_portrait.jpg");
		if (! bannerFile.exists() )
		{
			bannerBmp = BitmapFactory.decodeResource(getResources(), R.drawable.banner_default,option);
		}
		else
		{
			bannerBmp = BitmapFactory.decodeFile(EXP_PATH +  "/banner_portrait.jpg",option);
		}			
		bannerImage.setImageBitmap(bannerBmp);
	}

	/**
	 * Three cases: leave edit mode; enter it only when the shelf has titles; otherwise show the
	 * empty-shelf toast. The bin icon follows the mode, and refreshBookshelf rebuilds the adapter
	 * so entries show the new mode.
	 */
	public void deleteOnClick(View menuView) {
		if (editMode) {
			buttonDelete.setImageResource(R.drawable.bin_button_color);
			editMode = false;
		} else if (!editMode && noOfDnldTitle > 0) {
			buttonDelete.setImageResource(R.drawable.bin_cancel_button_color);
			editMode = true;
		} else if (!editMode && noOfDnldTitle == 0) {
			Toast.makeText(this, getResources().getString(R.string.empty_bookshelf), Toast.LENGTH_SHORT).show();
		}

		refreshBookshelf();
	}

	public void cartOnClick(View menuView) {


		switchFlipperDisplay(BOOKSTORE);
	}

	public void libraryOnClick(View menuView) {


		switchFlipperDisplay(BOOKSHELF);
	}

	public void websiteOnClick(View menuView) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://www.publisher.example"));
		startActivity(i);
	}

	/**
	 * Sends the ID and DLUP of every store title, the count, the FTP directory and the files path
	 * to GeminiRefreshService; with an empty store both arrays have length 0. The refresh button
	 * stays hidden behind the progress bar until BkgRefreshReceiver gets a terminal status.
	 */
	public void refreshOnClick(View menuView)
	{
		bkgBundle = new Bundle();
		refreshIntent = new Intent(this, GeminiRefreshService.class);

		String[] bkstrFldName = new String[NO_OF_BOOKSTORE_ENTRY];
		int[] bkstrDlup = new int[NO_OF_BOOKSTORE_ENTRY];

		for(int i=0;i < NO_OF_BOOKSTORE_ENTRY;i++)
		{
			bkstrFldName[i] = avlTitle[i].getTitleID();
			bkstrDlup[i] = avlTitle[i].getTitleDlup();
		}

		bkgBundle.putStringArray("BOOK_FLD", bkstrFldName);
		bkgBundle.putIntArray("DNLD_DLUP", bkstrDlup);
		bkgBundle.putInt("NO_OF_ENTRY", NO_OF_BOOKSTORE_ENTRY);

		bkgBundle.putString("FTP_DIR", FTP_DIR);	
		bkgBundle.putString("GEMINI_PATH", getExternalFilesDir(null).getAbsolutePath());

		refreshIntent.putExtras(bkgBundle);
		setRefreshClickable(false);
		startService(refreshIntent);
	}

	public void bannerArrowOnClick(View menuView)
	{
		if (showBanner)
			hideBookstoreBanner(false);
		else
			showBookstoreBanner();
	}

	/**
	 * The banner animates in while the list shrinks over 1000 ms to the base layout height minus
	 * bannerHeight; commit writes the new state synchronously.
	 */
	private void showBookstoreBanner()
	{
		bannerArrow.setImageDrawable(getResources().getDrawable(R.drawable.banner_arrow_up_click_color));
		Animation bannerAnimation = AnimationUtils.loadAnimation(this , R.anim.banner_show);
		HeightResizeAnimation bookListAnimation = new HeightResizeAnimation(bookStoreList, bookStoreBaseLayout.getHeight()-bannerHeight, false);

		bannerLayout.clearAnimation();
		bannerLayout.startAnimation(bannerAnimation);

		bookStoreList.clearAnimation();
		bookListAnimation.setDuration(1000);
		bookStoreList.startAnimation(bookListAnimation);

		showBanner = true;
		SharedPreferences.Editor editor = geminiPref.edit();
		editor.putBoolean("SHOW_BANNER", showBanner);
		editor.commit();
	}


	/**
	 * The list grows to the full base layout height as the banner animates out. With reopen, the
	 * end of the hide animation reloads the banner image and shows it again, which is how a
	 * refresh brings in a newly downloaded banner.
	 */
	private void hideBookstoreBanner(boolean reopen)
	{
		bannerArrow.setImageDrawable(getResources().getDrawable(R.drawable.banner_arrow_down_click_color));
		Animation bannerAnimation = AnimationUtils.loadAnimation(this , R.anim.banner_hide);

		HeightResizeAnimation bookListAnimation = new HeightResizeAnimation(bookStoreList, bookStoreBaseLayout.getHeight(), false);
		if (reopen)
		{
			// Reload the banner and show it again once hidden
			Animation.AnimationListener al = new Animation.AnimationListener()
			{

				@Override
				public void onAnimationEnd(Animation animation)
				{
					loadBannerImage();
					showBookstoreBanner();
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationStart(Animation animation)
				{
				}

			};
			bannerAnimation.setAnimationListener(al);
		}

		bannerLayout.clearAnimation();
		bannerLayout.startAnimation(bannerAnimation);
		bookStoreList.clearAnimation();
		bookListAnimation.setDuration(1000);
		bookStoreList.startAnimation(bookListAnimation);
		showBanner = false;
		SharedPreferences.Editor editor = geminiPref.edit();
		editor.putBoolean("SHOW_BANNER", showBanner);
		editor.commit();
	}

	/**
	 * Reads the 13 stored detail strings, the shelf count and the downloading ID, shows either the
	 * refresh button or its progress bar according to the REFRESHING flag, restores the banner
	 * state and always starts outside edit mode.
	 */
	private void getGeminiPreferences()
	{
		geminiPref = getSharedPreferences(PACKAGE_NAME+"_preferences", MODE_PRIVATE);
		for(int i = 0; i < NO_OF_DNLD_STRING; i++)
		{
			dnldTitleDetlString[i] = geminiPref.getString(dnldTitleDetlPrefID[i], "");
		}

		noOfDnldTitle = geminiPref.getInt("NO_DNLD_TITLE", 0);
		dnldingTitle = geminiPref.getString("DNLDING_TITLE", "000");

		boolean refreshing = geminiPref.getBoolean("REFRESHING", false);
		if(!refreshing)
		{
			setRefreshClickable(true);
		}
		else
		{
			setRefreshClickable(false);
		}

		showBanner = geminiPref.getBoolean("SHOW_BANNER", true);
		editMode = false;


	}

	/**
	 * Reads book_id.csv from updates.zip in two passes, the first counting entries to size
	 * avlTitle and the second parsing them; returns true only when both passes succeed. A false
	 * result leaves NO_OF_BOOKSTORE_ENTRY at 0, except on an I/O error in the second pass, which
	 * leaves the count from the first pass.
	 */
	private boolean loadBookDetailsCSV()
	{
		// A store that could not be loaded has no entries
		NO_OF_BOOKSTORE_ENTRY = 0;
		// Checking if updates.zip exists
		File f = new File(EXP_PATH + "/updates.zip");
		// A missing updates.zip means the store has never been refreshed. The dialog offers Wi-Fi
		// settings and the store screen is shown. NO_OF_BOOKSTORE_ENTRY stays 0, so
		// the store grid is empty.
		if(!f.exists())
		{
			new AlertDialog.Builder(GeminiMain.this)
			.setTitle(getResources().getString(R.string.first_launch_popup_title))
			.setMessage(getResources().getString(R.string.first_launch_popup_msg))
			.setPositiveButton(getResources().getString(R.string.continue_text), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Proceed to go bookstore page

				}
			})
			.setNegativeButton(getResources().getString(R.string.setup_connection), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
					startActivity(intent);

				}
			})
			.show();
			switchFlipperDisplay(BOOKSTORE);
			return false;
		}

		// Using zip format
		// Load book_id.csv from zip file

		ZipResourceFile updateFile;
		try {
			updateFile = new ZipResourceFile(EXP_PATH + "/updates.zip");
		} catch (IOException e) {
			e.printStackTrace();
			// Deleting an unreadable zip makes the next load take the missing-file branch above.
			new File(EXP_PATH + "/updates.zip").delete();
			new AlertDialog.Builder(GeminiMain.this)
			.setTitle(getResources().getString(R.string.bookstore_error))
			.setMessage(getResources().getString(R.string.refresh_advice))
			.setPositiveButton(getResources().getString(R.string.continue_text), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Proceed to go bookstore page

				}
			})
			.show();
			switchFlipperDisplay(BOOKSTORE);
			return false;
		}

		// checking number of entry
		InputStream ifs;	
		// The header line is skipped and blank lines are not counted: a header, three title lines
		// and a trailing blank line give 3.
		int noOfEntry = 0;
		try
		{
			ifs = updateFile.getInputStream("book_id.csv");
			// A null stream means the zip has no book_id.csv; the method returns without changing
			// screens and the store stays empty.
			if(ifs == null)
			{
				Toast.makeText(this, getResources().getString(R.string.system_error), Toast.LENGTH_SHORT).show();
				return false;
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(ifs));
			// Read header
			br.readLine();
			String bookIdLine = br.readLine();
			while(bookIdLine!=null)
			{
				if(!bookIdLine.equals(""))
				{
					noOfEntry++;
				}

				bookIdLine = br.readLine();
			}
			br.close();
			ifs.close();}
		catch (IOException e)
		{
			e.printStackTrace();
			Toast.makeText(this, getResources().getString(R.string.refresh_advice), Toast.LENGTH_LONG).show();
			switchFlipperDisplay(BOOKSTORE);
			return false;
		}

		// The count is set before parsing; the second pass skips the same blank lines, so
		// avlTitleCounter never passes it.
		NO_OF_BOOKSTORE_ENTRY = noOfEntry;
		avlTitle = new DnldTitle[NO_OF_BOOKSTORE_ENTRY];

		try
		{
			ifs = updateFile.getInputStream("book_id.csv");
			if(ifs != null)
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(ifs));
				// Read header
				br.readLine();


				String bookIdLine = br.readLine();

				int avlTitleCounter = 0;
				while(bookIdLine != null)
				{

					if(!bookIdLine.equals(""))
					{
						String[] bookDnldAttr = new String[NO_OF_DNLD_STRING];
						int pos = 0;
						// Splits on commas with indexOf and no quoting, so a field cannot hold a
						// comma. With 13 fields the last has no trailing comma and takes the rest
						// of the line; with more than 13, the 13th field ends at the next comma
						// and the remainder is ignored.
						for(int i=0; i< NO_OF_DNLD_STRING;i++)
						{
							int posNew = bookIdLine.indexOf(",",pos);

							if(posNew != -1)
							{
								bookDnldAttr[i] = bookIdLine.substring(pos,posNew);
								pos = posNew + 1;
							}
							else
							{
								// Only the last field may lack a trailing comma
								bookDnldAttr[i] = bookIdLine.substring(pos,bookIdLine.length());
								// A line with fewer than 13 fields makes the whole load return
								// false with no entries. loadBookDetailsInfo is then skipped.
								if(i != (NO_OF_DNLD_STRING -1))
								{
									NO_OF_BOOKSTORE_ENTRY = 0;
									br.close();
									ifs.close();
									return false;
								}

							}
						}


						// Fields are passed to DnldTitle in DNLD_ index order, not in their order
						// in the line.
						avlTitle[avlTitleCounter++] =
								new DnldTitle(bookDnldAttr[DNLD_TITLE_ID],bookDnldAttr[DNLD_TITLE_DLUP],bookDnldAttr[DNLD_SHORT_TITLE],bookDnldAttr[DNLD_TITLE_SIZE],
										bookDnldAttr[DNLD_TITLE_NAME],bookDnldAttr[DNLD_NO_OF_PAGE],bookDnldAttr[DNLD_IMAGE_HEIGHT],bookDnldAttr[DNLD_IMAGE_WIDTH],
										bookDnldAttr[DNLD_THUMB_HEIGHT],bookDnldAttr[DNLD_MAX_SCALED_LAND_WIDTH],bookDnldAttr[DNLD_RESCALE_LAND_WIDTH],
										bookDnldAttr[DNLD_LEFT_TO_RIGHT],bookDnldAttr[DNLD_IS_REPEATABLE]);

					}


					bookIdLine = br.readLine();
				}
				br.close();
				ifs.close();
			}
			else
			{
				Toast.makeText(this, getResources().getString(R.string.system_error), Toast.LENGTH_SHORT).show();
				return false;
			}

		}

		catch (IOException e)
		{
			e.printStackTrace();
			Toast.makeText(this, getResources().getString(R.string.refresh_advice), Toast.LENGTH_LONG).show();
			switchFlipperDisplay(BOOKSTORE);
			return false;
		}
		return true;

	}

	/**
	 * For each store title, opens <titleID>/info.txt, skips three lines and takes the next three
	 * as sub title, price and segments. A missing info.txt stops the loop and returns false, so
	 * earlier titles keep their details and later ones get none; a file shorter than six lines
	 * passes null for the lines it lacks.
	 */
	private boolean loadBookDetailsInfo()
	{
		// Read sub title, price and segments of each title from <titleID>/info.txt in updates.zip

		ZipResourceFile updateFile;
		try {
			updateFile = new ZipResourceFile(EXP_PATH + "/updates.zip");
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, getResources().getString(R.string.refresh_advice), Toast.LENGTH_LONG).show();
			flipper.setDisplayedChild(BOOKSTORE);
			return false;
		}

		try
		{
			InputStream ifs;
			for (int i = 0; i< NO_OF_BOOKSTORE_ENTRY; i++)
			{
				ifs = updateFile.getInputStream(avlTitle[i].getTitleID() + "/info.txt");
				if(ifs == null)
				{
					return false;
				}
				BufferedReader br2 = new BufferedReader(new InputStreamReader(ifs));
				br2.readLine();
				br2.readLine();
				br2.readLine();

				String bkstrSubTitle = br2.readLine();

				String bkstrPrice = br2.readLine();
				String bkSegment = br2.readLine();

				avlTitle[i].updateAvlDetl(bkstrSubTitle, bkstrPrice, bkSegment);

				br2.close();
				ifs.close();

			}
		}catch (IOException e)
		{
			e.printStackTrace();
			Toast.makeText(this, getResources().getString(R.string.refresh_advice), Toast.LENGTH_LONG).show();
			switchFlipperDisplay(BOOKSTORE);
			return false;
		}
		return true;
	}

	/**
	 * Details are read only when the CSV load succeeds, but the adapter is always rebuilt, so a
	 * failed load shows an empty grid. Runs from onCreate and again when a refresh reports
	 * AllDone.
	 */
	private void reLoadBookStoreLayout()
	{
		int noOfCol = getNoOfCol(BOOKSTORE);
		bookStoreTbl.setNumColumns(noOfCol);
		if(loadBookDetailsCSV())
		{
			loadBookDetailsInfo();
		}

		bookStoreTbl.setAdapter(new BookstoreAdapter(this,BKSTR_COVER_WIDTH,BKSTR_COVER_HEIGHT,avlTitle,NO_OF_BOOKSTORE_ENTRY,EXP_PATH,getResources().getInteger(R.integer.bookstore_entry_width)));

		bookStoreTbl.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id)
			{
				// Bookstore position maps to avlTitle from the end: with 5 entries, position 0
				// opens avlTitle[4], the last title line in the CSV.
				Intent intent = new Intent(GeminiMain.this,DownloadPage.class);
				// Bookstore entries are shown in reverse order
				intent.putExtra("AVL_DNLD_TITLE", avlTitle[ NO_OF_BOOKSTORE_ENTRY -position - 1]);
				startActivity(intent);


			}
		});
	}

	/**
	 * Counts every line, blank lines included, unlike the store count; a missing file or a read
	 * error gives 0.
	 */
	private int getNoOfDnldTitles()
	{
		try
		{
			File dnldTitleFile = new File(EXP_PATH + "/bookshelf_list.txt");
			int count = 0;
			String dnldTitleCsv = "";
			if(dnldTitleFile.exists())
			{
				FileInputStream fIn = new FileInputStream(dnldTitleFile);
				BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
				dnldTitleCsv = myReader.readLine();
				while(dnldTitleCsv != null)
				{
					count++;
					dnldTitleCsv = myReader.readLine();
				}
				myReader.close();
				fIn.close();
				return count;
			}
			else
			{
				return 0;
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Sizes dnldedTitle from the line count and then parses that many lines. With a missing file
	 * the count is 0, the array is empty and the open throws FileNotFoundException, which the
	 * catch absorbs.
	 */
	private void reloadDnldedTitles()
	{
		noOfDnldTitle = getNoOfDnldTitles();
		dnldedTitle = new DnldTitle[noOfDnldTitle];
		File dnldTitleFile;
		try
		{
			dnldTitleFile = new File(EXP_PATH + "/bookshelf_list.txt");
			FileInputStream fIn = new FileInputStream(dnldTitleFile);
			BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
			String dnldTitleCsv = myReader.readLine();
			for(int i = 0;i<noOfDnldTitle;i++)
			{
				String[] bookDnldAttr = new String[NO_OF_DNLD_STRING];
				int pos = 0;
				// Once commas run out, every remaining field repeats the tail after the last
				// comma: "a,b" gives field 0 "a" and fields 1 to 12 all "b".
				for(int j =0; j< NO_OF_DNLD_STRING;j++)
				{
					int posNew = dnldTitleCsv.indexOf(",",pos);

					if(posNew == -1)
					{
						bookDnldAttr[j]  =  dnldTitleCsv.substring(pos, dnldTitleCsv.length());
					}
					else
					{
						bookDnldAttr[j] = dnldTitleCsv.substring(pos,posNew);
						pos = posNew + 1;
					}
				}


				dnldedTitle[i] = new DnldTitle(bookDnldAttr[DNLD_TITLE_ID],bookDnldAttr[DNLD_TITLE_DLUP],bookDnldAttr[DNLD_SHORT_TITLE],bookDnldAttr[DNLD_TITLE_SIZE],
						bookDnldAttr[DNLD_TITLE_NAME], bookDnldAttr[DNLD_NO_OF_PAGE], bookDnldAttr[DNLD_IMAGE_HEIGHT], bookDnldAttr[DNLD_IMAGE_WIDTH],
						bookDnldAttr[DNLD_THUMB_HEIGHT],
						bookDnldAttr[DNLD_MAX_SCALED_LAND_WIDTH],bookDnldAttr[DNLD_RESCALE_LAND_WIDTH],
						bookDnldAttr[DNLD_LEFT_TO_RIGHT],bookDnldAttr[DNLD_IS_REPEATABLE]);





				dnldTitleCsv = myReader.readLine();
			}
			myReader.close();
			fIn.close();

			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Sets the column count, loads the shelf titles and builds the adapter before the click
	 * listener is attached; the background bitmap is decoded once here and recycled in onDestroy.
	 */
	private void reLoadBookShelfLayout()
	{

		int noOfCol = getNoOfCol(BOOKSHELF);
		bookShelfTbl.setNumColumns(noOfCol);

		reloadDnldedTitles();
		refreshBookshelf();

		// register onclicklistener


		bookShelfTbl.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id)
			{
				// Outside edit mode, a title opens in the reader only when its title.zip exists at
				// the expected size; otherwise the toast depends on whether it is the title being
				// downloaded.
				if (!editMode)
				{
					if(!isValidDnldTitle(dnldedTitle[position]))
					{
						if(isDnldingTitle(dnldedTitle[position]))
						{
							// Downloading
							Toast.makeText(GeminiMain.this, getResources().getString(R.string.read_downloading), Toast.LENGTH_LONG).show();
						}
						else
						{
							// [Not Downloading]
							Toast.makeText(GeminiMain.this, getResources().getString(R.string.downloaded_error), Toast.LENGTH_LONG).show();
						}

					}
					else
					{
						Intent intent = new Intent(GeminiMain.this, Gemini2Capricorn.class);
						intent.putExtra("READING_TITLE",dnldedTitle[position]);
						startActivity(intent);
					}
				}
				else
				{
					// In edit mode the tapped entry is saved to fields and a confirm dialog asks
					// before anything is removed.
					deleteTitleID = dnldedTitle[position].getTitleID();
					deleteShortTitle = dnldedTitle[position].getShortTitleName();
					new AlertDialog.Builder(GeminiMain.this)
					.setTitle(getResources().getString(R.string.delete_title))
					.setMessage(getResources().getString(R.string.confirm_delete)+deleteShortTitle+"?")
					.setPositiveButton("\u7893\u5b9a", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// After removal the shelf count may be 0, which ends edit mode so
							// later taps open titles again.
							removeDnldTitle(deleteTitleID);
							if(noOfDnldTitle == 0)
							{
								editMode = false;
							}
							refreshBookshelf();

							// Stop the download if the deleted title is being downloaded
							if (dnldingTitle.equals(deleteTitleID))
							{
								stopService(new Intent(GeminiMain.this, GeminiBookDnldService.class));

								SharedPreferences.Editor editor = geminiPref .edit();
								editor.putString("DNLDING_TITLE", "");
								editor.commit();
								dnldingTitle = "";
							}
						}
					})
					.setNegativeButton(getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					})
					.show();
				}
			}
		});

		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inDither = false;
		option.inScaled = false;
		option.inPurgeable = true;
		option.inInputShareable = true;

		bookshelfBkgBmp = BitmapFactory.decodeResource(getResources(), R.drawable.bookshelf_bkg,option);
		bookshelfBkg.setImageBitmap(bookshelfBkgBmp);
	}

	/**
	 * Sorts the shelf by title ID in descending string order, so zero-padded IDs sort by number:
	 * "00010" comes before "00009". The sort reorders dnldedTitle in place, which keeps click
	 * positions matching the order the adapter shows.
	 */
	private void refreshBookshelf()
	{
		if(noOfDnldTitle>0)
		{
			// Sort by title ID, descending
			Arrays.sort(dnldedTitle,new Comparator<DnldTitle>()
			{
				@Override
				public int compare(DnldTitle lhs, DnldTitle rhs)
				{
					return rhs.getTitleID().compareTo(lhs.getTitleID());
				}
			});
		}
		bookShelfTbl.setAdapter(new BookshelfAdapter(this,BKSHF_COVER_WIDTH,BKSHF_COVER_HEIGHT,  dnldedTitle,noOfDnldTitle, dnldingTitle, editMode, EXP_PATH,getResources().getInteger(R.integer.bookshelf_entry_width)));

	}

	/**
	 * Valid only when title.zip exists and its length equals the title's size exactly, so a
	 * partial download counts as not valid.
	 */
	private boolean isValidDnldTitle(DnldTitle dt)
	{
		File titleFile = new File(EXP_PATH +"/" + dt.getTitleID() + "/title.zip");
		if(titleFile.exists())
		{
			// Check file Size
			if (titleFile.length() == dt.getTitleSize())
				return true;
			else {
				return false;
			}

		}
		else
		{
			return false;
		}

	}

	/**
	 * Reads the preference directly rather than the cached dnldingTitle field, so it reflects the
	 * service's latest write.
	 */
	private boolean isDnldingTitle(DnldTitle dt)
	{
		return (geminiPref.getString("DNLDING_TITLE", "").equals(dt.getTitleID()));
	}

	/**
	 * Writes every other line to a temp list, swaps it in for bookshelf_list.txt, deletes the
	 * title's title.zip and rereads the shelf. The title.zip delete and the reload run even if the
	 * list rewrite throws.
	 */
	private void removeDnldTitle(String titleID)
	{

		if(noOfDnldTitle > 0)
		{
			try
			{
				// Copy all other entries to a temp list, then replace the bookshelf list with it
				File tempFile = new File(EXP_PATH + "/bookshelf_templist.txt");
				if(tempFile.exists())
				{
					tempFile.delete();
				}
				tempFile.createNewFile();
				FileOutputStream fOut = new FileOutputStream(tempFile);
				OutputStreamWriter tempFileWriter = new OutputStreamWriter(fOut);

				File dnldTitleFile = new File(EXP_PATH + "/bookshelf_list.txt");
				FileInputStream fIn = new FileInputStream(dnldTitleFile);
				BufferedReader dnldFileReader = new BufferedReader(new InputStreamReader(fIn));
				String dnldTitleCsv = dnldFileReader.readLine();
				// The trailing comma in the match keeps removing ID "12" from dropping a line that
				// starts "123,".
				while(dnldTitleCsv != null)
				{

					// The title ID is the first field of each line, so lines with it as their first
					// field are dropped and all others are copied unchanged.
					if(!dnldTitleCsv.startsWith(titleID + ","))
					{
						tempFileWriter.append(dnldTitleCsv);
						tempFileWriter.append(System.getProperty("line.separator"));
					}
					dnldTitleCsv = dnldFileReader.readLine();
				}
				dnldFileReader.close();
				fIn.close();
				tempFileWriter.flush();
				tempFileWriter.close();

				// Between the delete and the rename, no bookshelf_list.txt exists.
				File oldFile = new File(EXP_PATH + "/bookshelf_list.txt");
				oldFile.delete();
				File newFile = new File(EXP_PATH + "/bookshelf_templist.txt");
				newFile.renameTo(oldFile);





			}
			catch (IOException e)
			{
				e.printStackTrace();
			}


			File titleFile = new File(EXP_PATH +"/" + titleID + "/title.zip");
			if(titleFile.exists())
			{
				titleFile.delete();
			}
			reloadDnldedTitles();


			if(noOfDnldTitle == 0)
			{
				buttonDelete.setImageResource(R.drawable.bin_button_color);
				editMode = false;
			}

		}




	}





	/**
	 * Screen width divided by the entry width from resources, at least 1: 1080/300 gives 3 columns
	 * with integer division, and 250/300 gives 0, raised to 1. The 600 default applies only to a
	 * screen ID other than the two known ones.
	 */
	private int getNoOfCol(int screen)
	{
		int entryWidth = 600;
		switch(screen)
		{
		case BOOKSHELF:
			entryWidth = getResources().getInteger(R.integer.bookshelf_entry_width);
			break;
		case BOOKSTORE:
			entryWidth = getResources().getInteger(R.integer.bookstore_entry_width);
			break;

		}
		// Get device width
		return Math.max(getWindowManager().getDefaultDisplay().getWidth()/entryWidth,1);
	}

	/**
	 * Receivers are registered here and unregistered in onPause, so broadcasts sent while paused
	 * are not seen. Rebuilding the shelf adapter with the current DNLDING_TITLE reflects a
	 * download that started or ended meanwhile, though the shelf list itself is not reread.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		EXP_PATH = getExternalFilesDir(null).getAbsolutePath();

		PACKAGE_NAME = getResources().getString(R.string.package_name);
		// Check Refresh status
		IntentFilter refreshIntentFilter = new IntentFilter( GEMINI_PROGRESS );
		bkgRefreshReceiver = new BkgRefreshReceiver();
		registerReceiver( bkgRefreshReceiver, refreshIntentFilter );

		//Check download progress
		IntentFilter dnldIntentFilter = new IntentFilter(GeminiBookDnldService.GEMINI_DNLD_PROGRESS);
		dnldProgReceiver = new DnldProgReceiver();
		registerReceiver(dnldProgReceiver, dnldIntentFilter);

		geminiPref = getSharedPreferences(PACKAGE_NAME+"_preferences", MODE_PRIVATE);
		dnldingTitle = geminiPref.getString("DNLDING_TITLE", "");

		refreshBookshelf();
	}

	/**
	 * Each transition slides a full parent width over 500 ms; this one starts one width to the
	 * right and ends in place.
	 */
	private Animation inFromRightAnimation()
	{

		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
				);
		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	private Animation outToLeftAnimation()
	{

		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
				);
		outtoLeft.setDuration(500);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	private Animation inFromLeftAnimation()
	{

		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
				);
		inFromLeft.setDuration(500);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	private Animation outToRightAnimation()
	{

		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  1.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
				);
		outtoRight.setDuration(500);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	/**
	 * The progress bar takes the refresh button's place while a refresh is running, and the button
	 * cannot be clicked meanwhile.
	 */
	private void setRefreshClickable(boolean bClickable)
	{
		if(!bClickable)
		{
			buttonRefresh.setVisibility(View.INVISIBLE);
			refreshProg.setVisibility(View.VISIBLE);
			buttonRefresh.setClickable(false);
		}
		else
		{
			buttonRefresh.setVisibility(View.VISIBLE);
			refreshProg.setVisibility(View.INVISIBLE);
			buttonRefresh.setClickable(true);
		}
	}

	/**
	 * Moves the task to the background instead of finishing, so the activity and its loaded state
	 * stay alive.
	 */
	@Override
	public void onBackPressed()
	{
		 moveTaskToBack(true);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Each image view is cleared before its bitmap is recycled.
		bookshelfBkg.setImageBitmap(null);
		bookshelfBkgBmp.recycle();
		bannerImage.setImageBitmap(null);
		bannerBmp.recycle();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(dnldProgReceiver);
		unregisterReceiver(bkgRefreshReceiver);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_option, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only the About item is handled; it opens AboutPage.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		if (item.getItemId() == R.id.AboutUsOpt)
		{
			startActivity(new Intent(this, AboutPage.class));
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Animates a view's layout height toward a target by writing the height into its layout params
	 * on every frame. Each frame moves newHeight by interpolatedTime times the gap left from the
	 * current height, not from the start, and since the final frame has interpolatedTime 1.0 the
	 * height ends at the target: 1000 to 760 gives 880 at time 0.5 and 760 at 1.0. With duration 0
	 * the single frame sets the target directly.
	 */
	class HeightResizeAnimation extends Animation
	{
		final int targetHeight;
		int newHeight = 0; 
		View view;
		int originalHeight;
		boolean expand;
		boolean fillParent;

		/**
		 * The direction is fixed here from the measured height: a view taller than the target
		 * shrinks and any other view grows. Every caller here passes fillParent false.
		 */
		public HeightResizeAnimation(View view, int targetHeight, boolean fillParent)
		{
			this.view = view;
			originalHeight = this.view.getMeasuredHeight();
			this.targetHeight = targetHeight;
			newHeight = originalHeight;
			if (originalHeight > targetHeight) 
			{
				expand = false;
			} else 
			{
				expand = true;
			}
			this.fillParent = fillParent;
			setInterpolator(new AccelerateDecelerateInterpolator());
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			if (expand && newHeight < targetHeight)
			{
				// The int cast truncates, so a gap of 1 px at time 0.5 adds nothing until the last
				// frame.
				newHeight =  (int)(newHeight + (targetHeight - newHeight) * interpolatedTime);
			}
			if (!expand && newHeight > targetHeight)
			{
				newHeight = (int) (newHeight - (newHeight - targetHeight) * interpolatedTime);
			}
			// With fillParent, the last frame sets FILL_PARENT instead of a pixel height.
			if (fillParent && interpolatedTime == 1.0) 
			{
				view.getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
			} else 
			{
				view.getLayoutParams().height = newHeight;
			}
			view.requestLayout();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight)
		{
			super.initialize(width, height, parentWidth, parentHeight);
		}

		/**
		 * Returning true tells the framework that this animation changes the view's bounds.
		 */
		@Override
		public boolean willChangeBounds()
		{
			return true;
		}
	}

	/**
	 * On each download progress broadcast, rereads the downloading ID from preferences, reloads
	 * the shelf list from disk and rebuilds the adapter.
	 */
	public class DnldProgReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			geminiPref = getSharedPreferences(PACKAGE_NAME+"_preferences", MODE_PRIVATE);
			dnldingTitle = geminiPref.getString("DNLDING_TITLE", "");
			reloadDnldedTitles();
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{

				}
			}, 2000);
			refreshBookshelf();
		}

	}

	/**
	 * Acts only on the terminal statuses "Failed", "UpdatesZipFailed" and "AllDone", and ignores
	 * any other status. Each of them restores the refresh button, but only AllDone rebuilds the
	 * store.
	 */
	public class BkgRefreshReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Status check
			if(intent.getStringExtra("REFRESH_STATUS").equals("Failed") 
					|| intent.getStringExtra("REFRESH_STATUS").equals("UpdatesZipFailed")
					|| intent.getStringExtra("REFRESH_STATUS").equals("AllDone") )
			{
				setRefreshClickable(true);
				if(intent.getStringExtra("REFRESH_STATUS").equals("AllDone"))
				{
					reLoadBookStoreLayout();
				}


				// Change Book Store Layout

				if(showBanner)
				{
					// A shown banner is hidden and then reloaded and shown again with its new
					// image, and a hidden one is shown, so every terminal status ends with the
					// banner shown.
					hideBookstoreBanner(true);
				} 
				else
				{
					showBookstoreBanner();
				}


			}





		}

	}




}
