/*
 * Exercises FlipPage on a 3-page Gemini title that each open call writes afresh. Gestures are
 * built MotionEvents sent through dispatchTouchEvent, so they reach the fling detector as real
 * touches would. shownPage ties the page label to the decoded entry's width, so a wrong page
 * cannot pass on its label alone. Bookmarks persist in preferences across opens of the same
 * TITLE_ID.
 */
package hk.velrizo.capricornv2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.velrizo.geminiv1b.BookstoreFolder;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reader on a Gemini title whose title.zip the test writes, opened as the shelf opens it. */
@RunWith(RobolectricTestRunner.class)
public class FlipPageTest {

	static FlipPage open(boolean leftToRight, boolean repeatable) throws Exception {
		File gemini = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// The title folder under the external files dir, passed on as GEMINI_PATH, where FlipPage
		// looks for title.zip.
		new File(gemini, "20001").mkdirs();
		BookstoreFolder.writeTitleZip(new File(gemini, "20001/title.zip"), 3);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CapricornStart.class);
		intent.putExtra("TITLE_ID", "20001");
		intent.putExtra("TITLE_NAME", "Stars");
		intent.putExtra("NO_OF_PAGE", 3);
		intent.putExtra("L_TO_R", leftToRight);
		intent.putExtra("IS_REPEATABLE", repeatable);
		intent.putExtra("IMG_HEIGHT", 140f);
		intent.putExtra("IMG_WIDTH", 101f);
		intent.putExtra("TBN_HEIGHT", 70f);
		intent.putExtra("GEMINI_PATH", gemini.getAbsolutePath());
		intent.putExtra("IS_GEMINI", true);
		CapricornStart start = Robolectric.buildActivity(CapricornStart.class, intent).setup().get();
		// A Gemini title starts FlipPage straight away, with no splash wait, so no looper idling
		// comes first.
		return Robolectric.buildActivity(FlipPage.class, shadowOf(start).getNextStartedActivity()).setup().get();
	}

	/** The page shown: its number, checked against the width of the entry it came from. */
	static int shownPage(FlipPage reader) {
		String pageNo = ((TextView) reader.findViewById(R.id.currPageNo)).getText().toString();
		int page = Integer.parseInt(pageNo.substring(0, pageNo.indexOf(" / ")));
		BitmapDrawable shown = (BitmapDrawable) ((ScaleImageView) reader.findViewById(R.id.pageImg1)).getDrawable();
		// Page n's entry is expected to be 100 + n pixels wide, so page 2 must show a bitmap 102
		// wide.
		assertEquals(100 + page, shown.getBitmap().getWidth());
		return page;
	}

	private static void touch(FlipPage reader, long down, long at, int action, float x) {
		reader.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, 200, 0));
	}

	static void fling(FlipPage reader, boolean leftward) {
		// A second of idle time before each gesture keeps it apart from the one before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long t = SystemClock.uptimeMillis();
		// Leftward runs from x 250 to 50, rightward from 50 to 250, over 20 ms at a fixed height,
		// so onFling sees a purely sideways velocity.
		float from = leftward ? 250 : 50;
		touch(reader, t, t, MotionEvent.ACTION_DOWN, from);
		touch(reader, t, t + 10, MotionEvent.ACTION_MOVE, 150);
		touch(reader, t, t + 20, MotionEvent.ACTION_UP, 300 - from);
	}

	private static void doubleTap(FlipPage reader) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long t = SystemClock.uptimeMillis();
		touch(reader, t, t, MotionEvent.ACTION_DOWN, 150);
		touch(reader, t, t + 10, MotionEvent.ACTION_UP, 150);
		// Two taps 100 ms apart at (150, 200); the tests expect one double tap to zoom to 2 and
		// the next to return to 1, since a fling then turns again.
		touch(reader, t + 100, t + 100, MotionEvent.ACTION_DOWN, 150);
		touch(reader, t + 100, t + 110, MotionEvent.ACTION_UP, 150);
	}

	private static void tapCell(FlipPage reader, int gridId, int position) {
		// Opens the panel first, since the grids sit in contentLayout; a cell above 0 must close
		// it again.
		reader.findViewById(R.id.menuButton).performClick();
		((AdapterView<?>) reader.findViewById(gridId)).performItemClick(null, position, position);
		assertEquals(View.GONE, reader.findViewById(R.id.contentLayout).getVisibility());
	}

	@Test
	public void aGeminiTitleOpensOnPageOneWithItsName() throws Exception {
		FlipPage reader = open(true, false);
		assertEquals("Stars", ((TextView) reader.findViewById(R.id.titleName)).getText().toString());
		assertEquals(1, shownPage(reader));
	}

	@Test
	public void flingsTurnPagesInTheBooksDirectionUnlessZoomed() throws Exception {
		FlipPage ltr = open(true, false);
		fling(ltr, true);
		// Left-to-right: leftward goes forward to 2 and rightward back to 1.
		assertEquals(2, shownPage(ltr));
		fling(ltr, false);
		assertEquals(1, shownPage(ltr));

		FlipPage rtl = open(false, false);
		fling(rtl, false);
		assertEquals(2, shownPage(rtl));
		doubleTap(rtl);
		assertEquals(2f, ((ZoomableRelativeLayout) rtl.findViewById(R.id.pageView1)).getScaleFactor(), 0);
		fling(rtl, false);
		// While zoomed to 2 the fling is ignored and the page stays 2.
		assertEquals(2, shownPage(rtl));
		doubleTap(rtl);
		fling(rtl, true);
		// After the second double tap the zoom is back to 1, and a leftward fling goes back to
		// page 1.
		assertEquals(1, shownPage(rtl));
	}

	@Test
	public void doubleTapZoomsAboutTheTappedPoint() throws Exception {
		FlipPage reader = open(true, false);
		ZoomableRelativeLayout page = (ZoomableRelativeLayout) reader.findViewById(R.id.pageView1);
		// Placed below a bar, so its own coordinates differ from the screen's
		((RelativeLayout.LayoutParams) page.getLayoutParams()).topMargin = 50;
		page.requestLayout();
		doubleTap(reader);
		// Records the matrix the layout sets on the canvas while drawing, which is its zoom
		// transform.
		Matrix drawn = new Matrix();
		page.draw(new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void setMatrix(Matrix matrix) {
				drawn.set(matrix);
				super.setMatrix(matrix);
			}
		});
		int[] at = new int[2];
		page.getLocationInWindow(at);
		// The tap was at window point (150, 200); subtracting the view's location gives it in the
		// view's own coordinates.
		float[] tapped = {150 - at[0], 200 - at[1]};
		drawn.mapPoints(tapped);
		// Zooming about the tapped point leaves that point fixed, within half a pixel.
		assertEquals(150 - at[0], tapped[0], 0.5);
		assertEquals(200 - at[1], tapped[1], 0.5);
	}

	@Test
	public void theEndStopsOrWraps() throws Exception {
		FlipPage once = open(true, false);
		// Not repeatable: backward from page 1 stays on 1.
		fling(once, false);
		assertEquals(1, shownPage(once));
		// Contents cell 3 is page 3 in a left-to-right book; forward from the last page stays
		// there.
		tapCell(once, R.id.contentTable, 3);
		fling(once, true);
		assertEquals(3, shownPage(once));

		FlipPage repeating = open(true, true);
		tapCell(repeating, R.id.contentTable, 3);
		// Repeatable: forward from page 3 wraps to 1.
		fling(repeating, true);
		assertEquals(1, shownPage(repeating));
	}

	@Test
	public void contentsAndGalleryJumpToTheirPage() throws Exception {
		FlipPage rtl = open(false, false);
		// Right-to-left with 3 pages: contents cell 1 is page 3-1+1 = 3.
		tapCell(rtl, R.id.contentTable, 1);
		assertEquals(3, shownPage(rtl));
		// Gallery position 1 is cell 2, page 3-2+1 = 2.
		tapCell(rtl, R.id.thumbGallery, 1);
		assertEquals(2, shownPage(rtl));
		AdapterView<?> gallery = (AdapterView<?>) rtl.findViewById(R.id.thumbGallery);
		// Gallery item 0 shows cell 1, page 3; its second child is the page label.
		TextView galleryNo = (TextView) ((RelativeLayout) gallery.getAdapter().getView(0, null, gallery)).getChildAt(1);
		assertEquals("3", galleryNo.getText().toString());
		assertEquals(Color.BLACK, galleryNo.getCurrentTextColor());
		assertEquals(rtl.getColor(android.R.color.darker_gray), ((ColorDrawable) galleryNo.getBackground()).getColor());

		// A right-to-left contents cell is labelled with the page it opens
		AdapterView<?> contents = (AdapterView<?>) rtl.findViewById(R.id.contentTable);
		View cell = contents.getAdapter().getView(1, null, contents);
		assertEquals("3", ((TextView) cell.findViewById(R.id.tbnText)).getText().toString());
	}

	@Test
	public void bookmarksAreKeptListedAndRemoved() throws Exception {
		FlipPage reader = open(false, false);
		// Rightward is forward in this book, so the page to mark is 2.
		fling(reader, false);
		reader.findViewById(R.id.bookmarkButton).performClick();
		AdapterView<?> bookmarks = (AdapterView<?>) reader.findViewById(R.id.bookmarkTable);
		assertEquals(1, bookmarks.getAdapter().getCount());
		View cell = bookmarks.getAdapter().getView(0, null, bookmarks);
		// In a 3-page right-to-left book page 2 is cell 3-2+1 = 2, labelled 2.
		assertEquals("2", ((TextView) cell.findViewById(R.id.tbnText)).getText().toString());

		// A new reader for the same TITLE_ID reads the bookmark back from preferences but still
		// opens on page 1.
		FlipPage again = open(false, false);
		assertEquals(1, shownPage(again));
		// Bookmark position 0 opens bookmarkCell[0], cell 2, page 2.
		tapCell(again, R.id.bookmarkTable, 0);
		assertEquals(2, shownPage(again));
		// A second click on the marked page removes the bookmark and empties the grid.
		again.findViewById(R.id.bookmarkButton).performClick();
		assertEquals(0, ((AdapterView<?>) again.findViewById(R.id.bookmarkTable)).getAdapter().getCount());
	}

	@Test
	public void quitEndsTheReader() throws Exception {
		FlipPage reader = open(true, false);
		reader.findViewById(R.id.quitButton).performClick();
		assertTrue(reader.isFinishing());
	}
}
