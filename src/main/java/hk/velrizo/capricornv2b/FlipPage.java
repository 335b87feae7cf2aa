/*
 * Reader activity for one book, whose onCreate steps depend on their order. loadConfig fills the
 * settings, openPageFile picks where pages come from, initViews builds the gallery, the contents
 * and bookmark grids and the fling detector, loadBookmarks needs bookmarkTable, and showPage(1)
 * needs the views. Pages come from zip entries imageNNN through loadBitmap, or from drawables
 * counted from image001. Every grid click and every bookmark goes through cellToPage, which maps
 * thumbnail cells to pages in either reading direction.
 */
package hk.velrizo.capricornv2b;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The reader. It shows one page at a time in a zoomable view, turns pages on a fling, and has a
 * panel with a thumbnail gallery, a table of contents and the bookmarks.
 */
public class FlipPage extends Activity {

	/**
	 * The book's settings, from the extras that CapricornStart.capricornBundle() puts. They are
	 * static because ImageAdapter, ThumbnailAdapter and ThumbnailView read them, so onCreate fills
	 * them before any adapter is built.
	 */
	static String TITLE_ID = "";
	static String TITLE_NAME = "";
	static int NO_OF_PAGE = 118;
	static boolean L_TO_R = true;
	static boolean IS_REPEATABLE = false;
	static float IMG_HEIGHT = 1280;
	static float IMG_WIDTH = 960;
	static float TBN_HEIGHT = 180;
	static int GALLERY_HEIGHT = 180;
	static int MAX_SCALED_LAND_WIDTH = 2000;
	static boolean IS_EXP = false;
	static int MAIN_EXP_VER = 1;
	static int PATCH_EXP_VER = 1;
	static boolean IS_GEMINI = false;

	/**
	 * title.zip of a Gemini title or the main expansion file, whose entries <name>.jpg are the
	 * pages and thumbnails. A bundled book has none and uses its drawables.
	 */
	static ZipResourceFile pageFile;

	/**
	 * Pads page numbers to at least three digits for entry names: page 12 gives image012, page
	 * 1000 gives image1000.
	 */
	NumberFormat pageNoFmt = new DecimalFormat("000");
	int currPage;
	/**
	 * The bitmap on screen, kept so that the next showPage can recycle it once the new one is set.
	 */
	Bitmap pageBmp;

	ZoomableRelativeLayout pageView;
	ScaleImageView pageImg;
	TextView currPageNo;
	View contentLayout;
	GridView bookmarkTable;
	GestureDetector flingDetector;

	SharedPreferences bookmarkPref;
	/**
	 * Thumbnail cells of the bookmarked pages, in ascending page order; position p of the bookmark
	 * grid opens cell bookmarkCell[p].
	 */
	int[] bookmarkCell;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		loadConfig();
		openPageFile();
		initViews();
		loadBookmarks();
		showPage(1);
	}

	/**
	 * With extras, each setting missing from them takes the default given here, which can differ
	 * from the field's initial value (NO_OF_PAGE 0, image sizes 0, MAX_SCALED_LAND_WIDTH 1200).
	 * Without extras the statics keep whatever they held before.
	 */
	private void loadConfig() {
		Bundle b = getIntent().getExtras();
		if (b != null) {
			TITLE_ID = b.getString("TITLE_ID");
			TITLE_NAME = b.getString("TITLE_NAME");
			NO_OF_PAGE = b.getInt("NO_OF_PAGE", 0);
			L_TO_R = b.getBoolean("L_TO_R", true);
			IS_REPEATABLE = b.getBoolean("IS_REPEATABLE", false);
			IMG_HEIGHT = b.getFloat("IMG_HEIGHT", 0);
			IMG_WIDTH = b.getFloat("IMG_WIDTH", 0);
			TBN_HEIGHT = b.getFloat("TBN_HEIGHT", 0);
			MAX_SCALED_LAND_WIDTH = b.getInt("MAX_SCALED_LAND_WIDTH", 1200);
			IS_EXP = b.getBoolean("IS_EXP", false);
			MAIN_EXP_VER = b.getInt("MAIN_EXP_VER", 1);
			PATCH_EXP_VER = b.getInt("PATCH_EXP_VER", 1);
			IS_GEMINI = b.getBoolean("IS_GEMINI", false);
		}
		// Set on every call, even without extras; the gallery and both grids size their thumbnails
		// by it.
		GALLERY_HEIGHT = (int) TBN_HEIGHT;
	}

	private void openPageFile() {
		// Cleared first so a bundled book never reads a zip left in the static by an earlier book.
		pageFile = null;
		try {
			if (IS_GEMINI) {
				// A Gemini title is checked before IS_EXP; its zip lies at
				// GEMINI_PATH/TITLE_ID/title.zip.
				pageFile = new ZipResourceFile(CapricornStart.GEMINI_PATH + "/" + TITLE_ID + "/title.zip");
			} else if (IS_EXP) {
				// The main expansion file of version MAIN_EXP_VER; PATCH_EXP_VER is not read here.
				pageFile = new ZipResourceFile(Helpers.generateSaveFileName(this,
						Helpers.getExpansionAPKFileName(this, true, MAIN_EXP_VER)));
			}
		} catch (IOException e) {
			// On failure pageFile stays null, so every loadBitmap returns null and pages show no
			// image.
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the page or thumbnail of that name (e.g. "image007") from the book's file; null when
	 * the file or the entry is missing.
	 */
	static Bitmap loadBitmap(String name, BitmapFactory.Options bfo) {
		if (pageFile == null) {
			return null;
		}
		try {
			InputStream ifs = pageFile.getInputStream(name + ".jpg");
			// A missing entry gives null rather than an exception; a null bfo decodes with default
			// options.
			return ifs == null ? null : BitmapFactory.decodeStream(ifs, null, bfo);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void initViews() {
		pageView = (ZoomableRelativeLayout) findViewById(R.id.pageView1);
		pageImg = (ScaleImageView) findViewById(R.id.pageImg1);
		currPageNo = (TextView) findViewById(R.id.currPageNo);
		contentLayout = findViewById(R.id.contentLayout);
		bookmarkTable = (GridView) findViewById(R.id.bookmarkTable);
		((TextView) findViewById(R.id.titleName)).setText(TITLE_NAME);

		Gallery thumbGallery = (Gallery) findViewById(R.id.thumbGallery);
		thumbGallery.setAdapter(new ImageAdapter(this, L_TO_R, NO_OF_PAGE, IS_EXP, IS_GEMINI,
				MAIN_EXP_VER, PATCH_EXP_VER, IMG_HEIGHT, IMG_WIDTH, GALLERY_HEIGHT));
		GridView contentTable = (GridView) findViewById(R.id.contentTable);
		contentTable.setAdapter(new ThumbnailAdapter(this, true, null, 0, L_TO_R, NO_OF_PAGE,
				IS_EXP, IS_GEMINI, MAIN_EXP_VER, PATCH_EXP_VER, IMG_HEIGHT, IMG_WIDTH,
				GALLERY_HEIGHT, getGalleryWidth()));

		AdapterView.OnItemClickListener cellClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A contents cell p shows the page of cell p; its cell 0 is blank. Gallery item p
				// shows the page of cell p+1, a bookmark cell the page of its stored cell.
				int cell = position;
				// Example, a right-to-left book of 3 pages: gallery position 1 is cell 2, page
				// 3-2+1 = 2; contents position 1 is page 3.
				if (parent.getId() == R.id.thumbGallery) {
					cell = position + 1;
				} else if (parent.getId() == R.id.bookmarkTable) {
					cell = bookmarkCell[position];
				}
				// Cell 0 of the contents grid is blank, so tapping it leaves the panel open and
				// the page unchanged.
				if (cell > 0) {
					contentLayout.setVisibility(View.GONE);
					showPage(cellToPage(cell));
				}
			}
		};
		thumbGallery.setOnItemClickListener(cellClick);
		contentTable.setOnItemClickListener(cellClick);
		bookmarkTable.setOnItemClickListener(cellClick);

		flingDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			// Example: a leftward fling has velocityX < 0, so a left-to-right book gives (true ==
			// true) and turns forward, and a right-to-left book gives (true == false) and turns
			// back. The scale must be exactly 1, so any zoom blocks turning.
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only a mostly sideways fling over an unzoomed page, with the panel closed, turns
				if (pageView.getScaleFactor() != 1 || contentLayout.getVisibility() == View.VISIBLE
						|| Math.abs(velocityX) < Math.abs(velocityY)) {
					return false;
				}
				// Forward is leftward in a left-to-right book and rightward in a right-to-left one
				turnPage((velocityX < 0) == L_TO_R);
				return true;
			}
		});
	}

	private int getGalleryWidth() {
		// Keeps the page's aspect at gallery height: 101 * 70 / 140 = 50.5, cut to 50.
		return (int) (IMG_WIDTH * GALLERY_HEIGHT / IMG_HEIGHT);
	}

	/**
	 * The page that a thumbnail cell shows, as ThumbnailAdapter numbers them: cell p is page p in a
	 * left-to-right book and page NO_OF_PAGE-p+1 in a right-to-left one. It is its own inverse.
	 */
	private int cellToPage(int cell) {
		// Example, NO_OF_PAGE 3 right-to-left: cell 1 gives page 3, and page 3 gives cell 1 again.
		return L_TO_R ? cell : NO_OF_PAGE - cell + 1;
	}

	private void turnPage(boolean forward) {
		// Example, 3 pages and not repeatable: forward from page 3 gives 4, clamped back to 3, so
		// nothing is reloaded.
		int page = currPage + (forward ? 1 : -1);
		// Past either end a repeatable book wraps round; another stays where it is
		if (page > NO_OF_PAGE) {
			page = IS_REPEATABLE ? 1 : NO_OF_PAGE;
		} else if (page < 1) {
			page = IS_REPEATABLE ? NO_OF_PAGE : 1;
		}
		if (page != currPage) {
			showPage(page);
		}
	}

	private void showPage(int page) {
		// The old bitmap is recycled only after the view holds the new one, so a recycled bitmap
		// is never drawn.
		Bitmap oldBmp = pageBmp;
		currPage = page;
		if (IS_EXP || IS_GEMINI) {
			pageBmp = loadBitmap("image" + pageNoFmt.format(page), null);
		} else {
			// Bundled pages are counted up from image001, as the adapters count the thumbnails
			pageBmp = BitmapFactory.decodeResource(getResources(), R.drawable.image001 + page - 1);
		}
		pageImg.setImageBitmap(pageBmp);
		if (oldBmp != null) {
			oldBmp.recycle();
		}
		// Each page starts unzoomed, which also lets the next fling turn it.
		pageView.resetZoom();
		currPageNo.setText(page + " / " + NO_OF_PAGE);
	}

	/* Bookmarks are kept per TITLE_ID as a set of page numbers */
	private void loadBookmarks() {
		bookmarkPref = getSharedPreferences("capricorn_bookmarks", MODE_PRIVATE);
		Set<String> saved = bookmarkPref.getStringSet("BOOKMARK_" + TITLE_ID, new HashSet<String>());
		int[] pages = new int[saved.size()];
		int i = 0;
		for (String page : saved) {
			pages[i++] = Integer.parseInt(page);
		}
		// Sorted by page number; in a right-to-left book the cells then run descending, e.g. pages
		// 1 and 3 of 3 give cells 3 and 1.
		Arrays.sort(pages);
		bookmarkCell = new int[pages.length];
		for (i = 0; i < pages.length; i++) {
			// cellToPage is its own inverse, so here it turns a page into its cell.
			bookmarkCell[i] = cellToPage(pages[i]);
		}
		bookmarkTable.setAdapter(new ThumbnailAdapter(this, false, bookmarkCell, bookmarkCell.length,
				L_TO_R, NO_OF_PAGE, IS_EXP, IS_GEMINI, MAIN_EXP_VER, PATCH_EXP_VER, IMG_HEIGHT,
				IMG_WIDTH, GALLERY_HEIGHT, getGalleryWidth()));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every touch before the views do; its result is ignored so children
		// still get the event.
		flingDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	public void menuOnClick(View menuView) {
		contentLayout.setVisibility(contentLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/* Adds the current page's bookmark, or removes it when it is there */
	public void bookmarkOnClick(View menuView) {
		// Works on a copy rather than on the set the preferences returned.
		Set<String> saved = new HashSet<String>(
				bookmarkPref.getStringSet("BOOKMARK_" + TITLE_ID, new HashSet<String>()));
		String page = String.valueOf(currPage);
		// remove returns false when the page was not marked, so the click adds it; a second click
		// on that page removes it.
		if (!saved.remove(page)) {
			saved.add(page);
		}
		// commit writes before loadBookmarks reads the key back and sets a fresh adapter on the
		// grid.
		bookmarkPref.edit().putStringSet("BOOKMARK_" + TITLE_ID, saved).commit();
		loadBookmarks();
	}

	public void quitOnClick(View menuView) {
		finish();
	}
}
