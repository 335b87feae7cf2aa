/*
 * Drives CapricornStart with the intents a bundled or an expansion-file book would carry, and
 * follows each into FlipPage or the download screen. The main looper is paused, so idleFor moves
 * the clock by exact amounts and the splash delay can be checked on both sides.
 */
package hk.velrizo.capricornv2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import hk.velrizo.geminiv1b.BookstoreFolder;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reader's starts other than a Gemini title: a bundled book and an expansion-file book. */
@RunWith(RobolectricTestRunner.class)
public class CapricornStartTest {

	/**
	 * A 3-page book with TITLE_ID bundled; expansion says whether pages come from the main
	 * expansion file of version 5, and expansionSize is the size CapricornStart is told to expect
	 * of it.
	 */
	private static Intent book(boolean expansion, long expansionSize) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CapricornStart.class);
		intent.putExtra("TITLE_ID", "bundled");
		intent.putExtra("TITLE_NAME", "Picture Book");
		intent.putExtra("NO_OF_PAGE", 3);
		intent.putExtra("IMG_HEIGHT", 140f);
		intent.putExtra("IMG_WIDTH", 101f);
		intent.putExtra("TBN_HEIGHT", 70f);
		intent.putExtra("IS_EXP", expansion);
		intent.putExtra("MAIN_EXP_VER", 5);
		intent.putExtra("MAIN_EXP_SIZE", expansionSize);
		return intent;
	}

	/** The splash shows the cover, then FlipPage opens after a second. */
	private static FlipPage throughSplash(Intent intent) {
		CapricornStart start = Robolectric.buildActivity(CapricornStart.class, intent).setup().get();
		// After 900 ms the cover is shown and nothing is started; 200 ms more, 1100 ms in all,
		// passes the one-second splash and FlipPage is started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertNotNull(((ImageView) start.findViewById(R.id.launch_img)).getDrawable());
		assertNull(shadowOf(start).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent flip = shadowOf(start).getNextStartedActivity();
		assertEquals(FlipPage.class.getName(), flip.getComponent().getClassName());
		return Robolectric.buildActivity(FlipPage.class, flip).setup().get();
	}

	@Test
	public void aBundledBookOpensOnItsDrawables() {
		FlipPage reader = throughSplash(book(false, 0));
		assertEquals("1 / 3", ((TextView) reader.findViewById(R.id.currPageNo)).getText().toString());
		assertNotNull(((ImageView) reader.findViewById(R.id.pageImg1)).getDrawable());
		AdapterView<?> contents = (AdapterView<?>) reader.findViewById(R.id.contentTable);
		ImageView thumb = (ImageView) contents.getAdapter().getView(2, null, contents).findViewById(R.id.tbnImage);
		// Contents cell 2 is page 2 in this left-to-right book, so its thumbnail is the resource
		// one after thumbnail001.
		assertEquals(R.drawable.thumbnail001 + 1, shadowOf(thumb.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void anExpansionFileBookOpensItsPages() throws Exception {
		// Named for main version 5, matching MAIN_EXP_VER in book(), under the shared storage obb
		// folder.
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/hk.velrizo.pensgemini/main.5.hk.velrizo.pensgemini.obb");
		obb.getParentFile().mkdirs();
		BookstoreFolder.writeTitleZip(obb, 3);
		// The expected size is the file's own length, so the file counts as present and the reader
		// opens.
		FlipPage reader = throughSplash(book(true, obb.length()));
		BitmapDrawable page = (BitmapDrawable) ((ImageView) reader.findViewById(R.id.pageImg1)).getDrawable();
		// Page 1 of a zip from writeTitleZip is expected to be 101 pixels wide, the same 100 +
		// page rule that FlipPageTest.shownPage checks.
		assertEquals(101, page.getBitmap().getWidth());
	}

	@Test
	public void aMissingExpansionFileIsAskedOfTheStoreWhichRefuses() {
		// Expecting 1000 bytes with no file written at that path sends CapricornStart to the
		// download screen instead of the splash.
		CapricornStart start = Robolectric.buildActivity(CapricornStart.class, book(true, 1000)).setup().get();
		Intent download = shadowOf(start).getNextStartedActivity();
		assertEquals(CapricornDownloadActivity.class.getName(), download.getComponent().getClassName());
		CapricornDownloadActivity activity = Robolectric.buildActivity(CapricornDownloadActivity.class, download).setup().get();
		// Under Robolectric the store refuses, so the text ends on the unlicensed message within
		// setup.
		assertEquals(activity.getString(R.string.state_failed_unlicensed),
				((TextView) activity.findViewById(R.id.description)).getText().toString());
	}
}
