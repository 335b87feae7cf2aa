/*
 * Lays out the shelf as the download service would leave it, then checks how GeminiMain shows,
 * opens and deletes titles, the DownloadProgress notification, and the Gemini2Capricorn bridge.
 * Title 10001 is complete with 3 pages, and 10002 is cut short, which drives the broken-file
 * cases. AsyncTask work runs inline during each test, and the executor is reset afterwards.
 */
package hk.velrizo.geminiv1b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import hk.velrizo.capricornv2b.CapricornStart;
import hk.velrizo.capricornv2b.FlipPage;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The shelf as the download service leaves it: bookshelf_list.txt and each title's files. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {

	File gemini;
	File sunZip;

	@Before
	public void shelfOfTwo() throws Exception {
		// A static in GeminiMain, reset so a value left by another test does not carry over.
		GeminiMain.NO_OF_BOOKSTORE_ENTRY = 0;
		// The background work of every AsyncTask runs on the calling thread; results posted to the
		// main looper still need an idle, as the cover check does.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		gemini = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// BookstoreFolder lays out a store folder in a temp directory; only updates.zip and the
		// 10001 cover are copied onto the shelf.
		File folder = Files.createTempDirectory("store").toFile();
		BookstoreFolder.write(folder);
		Files.copy(new File(folder, "gemini/updates.zip").toPath(), new File(gemini, "updates.zip").toPath());
		new File(gemini, "10001").mkdirs();
		new File(gemini, "10002").mkdirs();
		Files.copy(new File(folder, "gemini/10001/cover.jpg").toPath(), new File(gemini, "10001/cover.jpg").toPath());
		sunZip = new File(gemini, "10001/title.zip");
		BookstoreFolder.writeTitleZip(sunZip, 3);
		// 10002 stopped half way: its title.zip is shorter than its size
		Files.write(new File(gemini, "10002/title.zip").toPath(), new byte[10]);
		// The fourth field is the size title.zip must reach: sunZip's own length for 10001, but
		// 500 for 10002 against its 10-byte file. The third field is the shelf label and the fifth
		// the reader's title, with 3 pages.
		Files.write(new File(gemini, "bookshelf_list.txt").toPath(),
				("10001,1,Sun," + sunZip.length() + ",The Sun Book,3,400,300,100,2000,0,1,0\n"
				+ "10002,1,Moon,500,The Moon Book,3,400,300,100,2000,0,0,1\n").getBytes());
	}

	@After
	public void realExecutor() {
		// Restores the real executor so other tests get AsyncTask's usual threading.
		ShadowPausedAsyncTask.reset();
	}

	private GridView shelf(GeminiMain main) {
		return (GridView) main.findViewById(R.id.bookShelfTable);
	}

	@Test
	public void shelfShowsCoversTitlesAndTheBrokenOverlay() {
		GridView grid = shelf(GeminiMainTest.start("Bookshelf"));
		assertEquals(2, grid.getAdapter().getCount());
		// Newest ID first
		View moon = grid.getAdapter().getView(0, null, grid);
		assertEquals("Moon", ((TextView) moon.findViewById(R.id.bkshfEntryTitle)).getText().toString());
		// Moon's 10-byte file is shorter than its listed 500 bytes, so the broken overlay shows.
		assertEquals(View.VISIBLE, moon.findViewById(R.id.brokenFileIcon).getVisibility());
		View sun = grid.getAdapter().getView(1, null, grid);
		assertEquals(View.INVISIBLE, sun.findViewById(R.id.brokenFileIcon).getVisibility());
		assertEquals(View.INVISIBLE, sun.findViewById(R.id.downloadIcon).getVisibility());
		// Drained so the cover, set after the view is returned, is in place before its width is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		ImageView cover = (ImageView) sun.findViewById(R.id.bkshfEntryImg);
		assertEquals(120, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void anIncompleteTitleGivesAToastInsteadOfOpening() {
		GeminiMain main = GeminiMainTest.start("Bookshelf");
		// Position 0 is Moon, whose file is incomplete, so a toast appears instead of the reader.
		shelf(main).performItemClick(null, 0, 0);
		assertEquals(main.getString(R.string.downloaded_error), ShadowToast.getTextOfLatestToast());

		// Marking 10002 as the title being downloaded makes a new shelf show its download icon and
		// refuse to open it.
		main.getSharedPreferences("hk.velrizo.pensgemini_preferences", 0).edit().putString("DNLDING_TITLE", "10002").commit();
		GeminiMain downloading = GeminiMainTest.start("Bookshelf");
		View moon = shelf(downloading).getAdapter().getView(0, null, shelf(downloading));
		assertEquals(View.VISIBLE, moon.findViewById(R.id.downloadIcon).getVisibility());
		shelf(downloading).performItemClick(null, 0, 0);
		assertEquals(main.getString(R.string.read_downloading), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(downloading).getNextStartedActivity());
	}

	@Test
	public void aCompleteTitleOpensInTheReader() {
		GeminiMain main = GeminiMainTest.start("Bookshelf");
		// Position 1 is Sun, whose file length matches its listed size.
		shelf(main).performItemClick(null, 1, 1);
		Intent bridge = shadowOf(main).getNextStartedActivity();
		assertEquals(Gemini2Capricorn.class.getName(), bridge.getComponent().getClassName());

		// The bridge turns the shelf entry into CapricornStart extras and finishes itself.
		Gemini2Capricorn g2c = Robolectric.buildActivity(Gemini2Capricorn.class, bridge).setup().get();
		Intent start = shadowOf(g2c).getNextStartedActivity();
		assertEquals(CapricornStart.class.getName(), start.getComponent().getClassName());
		assertEquals("10001", start.getStringExtra("TITLE_ID"));
		assertEquals(3, start.getIntExtra("NO_OF_PAGE", 0));
		assertTrue(start.getBooleanExtra("IS_GEMINI", false));
		assertTrue(g2c.isFinishing());

		// A Gemini title passes through CapricornStart with no splash wait and opens FlipPage on
		// page 1 of 3.
		CapricornStart capricorn = Robolectric.buildActivity(CapricornStart.class, start).setup().get();
		Intent flip = shadowOf(capricorn).getNextStartedActivity();
		assertEquals(FlipPage.class.getName(), flip.getComponent().getClassName());
		FlipPage reader = Robolectric.buildActivity(FlipPage.class, flip).setup().get();
		// The reader's R class differs from this package's, so its ids are named in full.
		assertEquals("The Sun Book", ((TextView) reader.findViewById(hk.velrizo.capricornv2b.R.id.titleName)).getText().toString());
		assertEquals("1 / 3", ((TextView) reader.findViewById(hk.velrizo.capricornv2b.R.id.currPageNo)).getText().toString());
	}

	@Test
	public void deleteAsksFirstThenRemovesTheTitle() throws Exception {
		GeminiMain main = GeminiMainTest.start("Bookshelf");
		// Delete mode makes the next shelf click ask before removing anything.
		main.findViewById(R.id.buttonDelete).performClick();

		shelf(main).performItemClick(null, 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sunZip.exists());
		assertEquals(2, shelf(main).getAdapter().getCount());

		shelf(main).performItemClick(null, 1, 1);
		// Confirming removes title.zip, drops 10001's line from bookshelf_list.txt and leaves one
		// entry.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sunZip.exists());
		String list = new String(Files.readAllBytes(new File(gemini, "bookshelf_list.txt").toPath()));
		assertFalse(list.contains("10001"));
		assertEquals(1, shelf(main).getAdapter().getCount());
	}

	@Test
	public void downloadProgressPostsItsNotificationAndFinishes() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadProgress.class);
		intent.putExtra("BOOK_ID", "10001");
		intent.putExtra("BOOK_TITLE", "The Sun Book");
		intent.putExtra("BOOK_SIZE", 5000);
		ActivityController<DownloadProgress> controller = Robolectric.buildActivity(DownloadProgress.class, intent).setup();
		DownloadProgress progress = controller.get();
		// DownloadProgress finishes within setup; its work lives on in the notification and a
		// receiver.
		assertTrue(progress.isFinishing());
		controller.pause().stop().destroy();
		NotificationManager nm = (NotificationManager) progress.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ticker is the book title followed by the downloading_title string, and the view is
		// the download_progress layout.
		android.app.Notification notification = shadowOf(nm).getNotification(42);
		assertEquals("The Sun Book" + progress.getString(R.string.downloading_title), notification.tickerText.toString());
		assertEquals(R.layout.download_progress, notification.contentView.getLayoutId());

		// The receiver outlives the finished activity until the download is complete
		progress.sendBroadcast(new Intent(DownloadProgress.GEMINI_DNLD_PROGRESS).putExtra("DNLD_PROGRESS", 2500));
		shadowOf(Looper.getMainLooper()).idle();
		View shown = shadowOf(nm).getNotification(42).contentView.apply(progress, null);
		// Progress 2500 of BOOK_SIZE 5000 appears at the end of the status text.
		assertTrue(((TextView) shown.findViewById(R.id.status_text)).getText().toString().endsWith("2500 / 5000"));
		progress.sendBroadcast(new Intent(DownloadProgress.GEMINI_DNLD_PROGRESS).putExtra("DNLD_PROGRESS", 5000));
		shadowOf(Looper.getMainLooper()).idle();
		// Reaching BOOK_SIZE cancels the notification.
		assertEquals(null, shadowOf(nm).getNotification(42));
	}

	@Test
	public void theReaderBridgeWithoutATitleSaysSoAndCloses() {
		// Built with no intent extras, so there is no title to pass on.
		Gemini2Capricorn g2c = Robolectric.buildActivity(Gemini2Capricorn.class).setup().get();
		assertEquals(g2c.getString(R.string.title_error), ShadowToast.getTextOfLatestToast());
		assertTrue(g2c.isFinishing());
		assertEquals(null, shadowOf(g2c).getNextStartedActivity());
	}
}
