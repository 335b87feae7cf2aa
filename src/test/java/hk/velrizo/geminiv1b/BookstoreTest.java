/*
 * Runs the store's refresh and download jobs end to end against an FTP server on port 21 that
 * serves a temp folder filled by BookstoreFolder. Tests reach GeminiMain through refreshedMain(),
 * which clicks Refresh and runs the recorded GeminiRefreshService intent by hand. They open a
 * title through openTitlePage() and run GeminiBookDnldService the same way. Results are read from
 * the app's external files folder, broadcasts, notifications and views after idle() drains the
 * main looper.
 */
package hk.velrizo.geminiv1b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import bookstore.FtpBookstoreServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The store's jobs against the FTP stand-in, with both services running for real. */
@RunWith(RobolectricTestRunner.class)
public class BookstoreTest {

	/**
	 * The temp folder the server serves; tests delete files here to make server-side fetches fail.
	 */
	File folder;
	/**
	 * Where the app keeps what it fetched; tests check downloaded files here.
	 */
	File gemini;
	FtpServer server;

	@Before
	public void startBookstore() throws Exception {
		// Static fields keep their value from one test to the next in this JVM, so each test
		// resets this one to start as a fresh launch.
		GeminiMain.NO_OF_BOOKSTORE_ENTRY = 0;
		gemini = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		folder = Files.createTempDirectory("bookstore").toFile();
		BookstoreFolder.write(folder);
		// The server holds port 21 until stopBookstore(), so a test that skipped the stop would
		// leave the next start unable to bind.
		server = FtpBookstoreServer.start(folder);
	}

	@After
	public void stopBookstore() {
		server.stop();
	}

	private static void idle() {
		// Robolectric runs tasks posted to the main looper only when told, so broadcasts and UI
		// updates the services post show up only after this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Gives the ticker text of the notification with that ID, or null when none is posted.
	 */
	private String notification(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id) == null ? null
				: String.valueOf(shadowOf(nm).getNotification(id).tickerText);
	}

	/** Refresh as a user does: the button starts the service, which then runs its work. */
	private GeminiMain refreshedMain() {
		GeminiMain main = GeminiMainTest.start("Bookstore");
		main.findViewById(R.id.buttonRefresh).performClick();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.buttonRefresh).getVisibility());
		// Robolectric only records startService, so the intent is taken from the activity and its
		// service is built and run synchronously on the test thread.
		Intent refresh = shadowOf(main).getNextStartedService();
		assertEquals(GeminiRefreshService.class.getName(), refresh.getComponent().getClassName());
		Robolectric.buildService(GeminiRefreshService.class, refresh).create().get().onHandleIntent(refresh);
		idle();
		return main;
	}

	/**
	 * Grid positions follow the newest-first order, so 0 is The Moon Book (10002) and 1 is The Sun
	 * Book (10001).
	 */
	private DownloadPage openTitlePage(GeminiMain main, int position) {
		GridView store = (GridView) main.findViewById(R.id.bookStoreTable);
		// A null view is passed; only the position and ID reach the click listener.
		store.performItemClick(null, position, position);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DownloadPage.class.getName(), intent.getComponent().getClassName());
		// setup() takes the page through create, start and resume, so its views are filled when
		// returned.
		return Robolectric.buildActivity(DownloadPage.class, intent).setup().get();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void refreshFetchesTheStoreAndReloadsTheGrid() {
		GeminiMain main = refreshedMain();

		// The files land in the app folder without the gemini prefix that they have on the server.
		assertTrue(new File(gemini, "updates.zip").exists());
		assertTrue(new File(gemini, "banner_portrait.jpg").exists());
		for (String name : new String[] {"cover.jpg", "Preview1.jpg", "Preview5.jpg"}) {
			assertTrue(new File(gemini, "10001/" + name).length() > 0);
			assertTrue(new File(gemini, "10002/" + name).length() > 0);
		}
		// Notification 1 carries the refresh result; its ticker text holds the success string.
		assertTrue(notification(1).contains(main.getString(R.string.download_successful)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonRefresh).getVisibility());

		// Newest entry first; a "Free" price is hidden
		GridView store = (GridView) main.findViewById(R.id.bookStoreTable);
		assertEquals(2, store.getAdapter().getCount());
		View moon = store.getAdapter().getView(0, null, store);
		assertEquals("The Moon Book", text(moon, R.id.bkstrEntryTitle));
		assertEquals("Evening stories", text(moon, R.id.bkstrEntrySubtitle));
		assertEquals("", text(moon, R.id.bkstrEntryPrice));
		View sun = store.getAdapter().getView(1, null, store);
		assertEquals("The Sun Book", text(sun, R.id.bkstrEntryTitle));
		assertEquals("HK$38", text(sun, R.id.bkstrEntryPrice));

		// The downloaded banner replaces the bundled one
		ImageView banner = (ImageView) GeminiMainTest.start("Bookstore").findViewById(R.id.bannerImage);
		// 600 pixels is the width BookstoreFolder gave banner_portrait.jpg.
		assertEquals(600, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void refreshWithTheServerDownEndsAsFailed() {
		server.stop();
		GeminiMain main = refreshedMain();
		// The shadow application records every broadcast; the last one carries the refresh's final
		// status.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("Failed", sent.get(sent.size() - 1).getStringExtra("REFRESH_STATUS"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonRefresh).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.refreshProg).getVisibility());
	}

	@Test
	public void aRefreshThatLosesUpdatesZipLeavesAnEmptyStore() {
		refreshedMain();
		// The first refresh succeeded, so only the second one runs without updates.zip on the
		// server.
		new File(folder, "gemini/updates.zip").delete();
		GeminiMain main = refreshedMain();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("UpdatesZipFailed", sent.get(sent.size() - 1).getStringExtra("REFRESH_STATUS"));

		// The title page's Back opens a new main screen on the store that could not be loaded
		DownloadPage page = openTitlePage(main, 0);
		page.findViewById(R.id.buttonBack).performClick();
		GeminiMain back = Robolectric.buildActivity(GeminiMain.class, shadowOf(page).getNextStartedActivity()).setup().get();
		// A main screen built after the failed refresh lists no titles, yet its Refresh button
		// still starts the service.
		assertEquals(0, ((GridView) back.findViewById(R.id.bookStoreTable)).getAdapter().getCount());
		back.findViewById(R.id.buttonRefresh).performClick();
		assertEquals(GeminiRefreshService.class.getName(), shadowOf(back).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aStoreListingMoreThanTheMaximumIsFetchedUpToIt() throws Exception {
		int max = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.max_bookstore_entry);
		StringBuilder csv = new StringBuilder("id,dlup\n");
		ZipOutputStream updates = new ZipOutputStream(new FileOutputStream(new File(folder, "gemini/updates.zip")));
		// i runs from 0 to max inclusive, so the CSV lists one row more than the maximum: with a
		// maximum of 50, IDs 30000 to 30050.
		for (int i = 0; i <= max; i++) {
			// The header names only id and dlup, but each row still carries all 13 fields of the
			// full layout.
			csv.append(30000 + i).append(",1,S,10,N,3,400,300,100,2000,0,1,0\n");
			updates.putNextEntry(new ZipEntry((30000 + i) + "/info.txt"));
			updates.write("-\n-\n-\nSub\nFree\n1\n".getBytes());
			// Images already here, so no entry needs the server
			new File(gemini, String.valueOf(30000 + i)).mkdirs();
			for (String name : new String[] {"cover.jpg", "Preview1.jpg", "Preview2.jpg", "Preview3.jpg", "Preview4.jpg", "Preview5.jpg"}) {
				// One-byte files are enough to count as present.
				Files.write(new File(gemini, (30000 + i) + "/" + name).toPath(), new byte[1]);
			}
		}
		updates.putNextEntry(new ZipEntry("book_id.csv"));
		updates.write(csv.toString().getBytes());
		updates.close();
		refreshedMain();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The extra row past the maximum does not turn the refresh into a failure.
		assertEquals("AllDone", sent.get(sent.size() - 1).getStringExtra("REFRESH_STATUS"));
	}

	@Test
	public void aShelvedTitleWhoseIdStartsWithThisOneLeavesItDownloadable() throws Exception {
		GeminiMain main = refreshedMain();
		// 100011 begins with 10001; the title at position 1 still offers Download, so a shelf ID
		// that only starts with the title's ID does not mark it as owned.
		Files.write(new File(gemini, "bookshelf_list.txt").toPath(),
				"100011,1,Sun,999,The Sun Book,3,400,300,100,2000,0,1,0\n".getBytes());
		assertEquals("Download", text(openTitlePage(main, 1).getWindow().getDecorView(), R.id.dnldButton));
	}

	@Test
	public void titlePageShowsTheTitleAndFlipsItsPreviews() {
		// Position 0 is The Moon Book, whose info.txt price is Free; the page shows the price that
		// the grid hides.
		DownloadPage page = openTitlePage(refreshedMain(), 0);
		View root = page.getWindow().getDecorView();
		assertEquals("The Moon Book", text(root, R.id.headerTitle));
		assertEquals("Evening stories", text(root, R.id.dnldPageSubtitle));
		assertEquals("Free", text(root, R.id.dnldPagePrice));
		assertEquals("Download", text(root, R.id.dnldButton));
		WebView desc = (WebView) page.findViewById(R.id.titleDesc);
		// details.html of 10002 holds "About 10002", and the page loads it into the WebView as
		// data.
		assertTrue(shadowOf(desc).getLastLoadDataWithBaseURL().data.contains("About 10002"));
		assertNotNull(((ImageView) page.findViewById(R.id.dnldPageCover)).getDrawable());

		ViewFlipper previews = (ViewFlipper) page.findViewById(R.id.dnldPreviewFlipper);
		page.findViewById(R.id.leftPreviewButton).performClick();
		// The flipper holds the five previews, so going left from the first wraps to index 4, and
		// right from the last wraps back to 0.
		assertEquals(4, previews.getDisplayedChild());
		page.findViewById(R.id.rightPreviewButton).performClick();
		assertEquals(0, previews.getDisplayedChild());
		page.findViewById(R.id.rightPreviewButton).performClick();
		assertEquals(1, previews.getDisplayedChild());

		page.findViewById(R.id.buttonBack).performClick();
		Intent back = shadowOf(page).getNextStartedActivity();
		assertEquals(GeminiMain.class.getName(), back.getComponent().getClassName());
		// Back asks for the store screen through the TGT_SCN extra, not the shelf.
		assertEquals("Bookstore", back.getStringExtra("TGT_SCN"));
	}

	@Test
	public void downloadPutsTheTitleOnTheShelf() throws Exception {
		GeminiMain main = refreshedMain();
		// Position 1 is The Sun Book (10001), the paid title.
		DownloadPage page = openTitlePage(main, 1);
		page.findViewById(R.id.dnldButton).performClick();
		// The click both starts the download service and opens the shelf screen, and these two are
		// read from the page's recorded intents.
		assertEquals("Downloading", text(page.getWindow().getDecorView(), R.id.dnldButton));
		assertEquals("Bookshelf", shadowOf(page).getNextStartedActivity().getStringExtra("TGT_SCN"));
		Intent dnld = shadowOf(page).getNextStartedService();

		// One download at a time
		openTitlePage(main, 0).findViewById(R.id.dnldButton).performClick();
		assertEquals(main.getString(R.string.pending_download), ShadowToast.getTextOfLatestToast());

		ServiceController<GeminiBookDnldService> service = Robolectric.buildService(GeminiBookDnldService.class, dnld).create();
		service.get().onHandleIntent(dnld);
		// destroy() runs after onHandleIntent, as it would once the service's work ended.
		service.destroy();
		idle();

		File titleZip = new File(gemini, "10001/title.zip");
		// The fetched title.zip has the same length as the one on the server.
		assertEquals(new File(folder, "gemini/10001/title.zip").length(), titleZip.length());
		String shelf = new String(Files.readAllBytes(new File(gemini, "bookshelf_list.txt").toPath()));
		// The shelf row copies the store row, with the size column set to the fetched file's
		// length.
		assertTrue(shelf.startsWith("10001,1,Sun," + titleZip.length() + ",The Sun Book,3,"));
		// The default "x" makes a missing key fail this check, so the key must hold an empty
		// string.
		assertEquals("", page.getSharedPreferences("hk.velrizo.pensgemini_preferences", 0).getString("DNLDING_TITLE", "x"));
		assertEquals("Downloaded", text(page.getWindow().getDecorView(), R.id.dnldButton));
		assertTrue(notification(1).contains(main.getString(R.string.download_successful)));
		// No notification is left under ID 42 once the download ends.
		assertNull(notification(42));

		GridView shelfGrid = (GridView) GeminiMainTest.start("Bookshelf").findViewById(R.id.bookShelfTable);
		assertEquals(1, shelfGrid.getAdapter().getCount());
	}

	@Test
	public void aTitleMissingOnTheServerEndsAsFailed() throws Exception {
		GeminiMain main = refreshedMain();
		// Removing 10002's archive on the server makes the fetch fail after the page has opened
		// normally.
		new File(folder, "gemini/10002/title.zip").delete();
		DownloadPage page = openTitlePage(main, 0);
		page.findViewById(R.id.dnldButton).performClick();
		Intent dnld = shadowOf(page).getNextStartedService();

		ServiceController<GeminiBookDnldService> service = Robolectric.buildService(GeminiBookDnldService.class, dnld).create();
		service.get().onHandleIntent(dnld);
		service.destroy();
		idle();

		assertEquals("Download", text(page.getWindow().getDecorView(), R.id.dnldButton));
		assertTrue(notification(1).contains(main.getString(R.string.download_failed)));
		// A missing file also has length 0, so this passes whether the failed download left no
		// file or an empty one.
		assertFalse(new File(gemini, "10002/title.zip").length() > 0);
	}
}
