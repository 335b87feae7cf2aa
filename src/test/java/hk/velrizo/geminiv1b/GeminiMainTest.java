/*
 * Checks GeminiMain's screens, dialogs, buttons and saved state without any server, from files put
 * straight into the app's external files folder. refreshedStore() copies an updates.zip built by
 * BookstoreFolder there, and tests add bookshelf_list.txt as needed. start() opens the main screen
 * on a chosen target and is shared with BookstoreTest.
 */
package hk.velrizo.geminiv1b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GeminiMainTest {

	/**
	 * A full 13-field row, used here as a shelf entry and as a valid store row.
	 */
	static final String SHELF_LINE = "10001,1,Sun,999,The Sun Book,3,400,300,100,2000,0,1,0";

	File gemini;

	@Before
	public void freshProcess() {
		// The store's size is a static, as in a newly started process
		GeminiMain.NO_OF_BOOKSTORE_ENTRY = 0;
		gemini = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	/**
	 * TGT_SCN picks the screen the activity is asked to show; setup() runs create, start and
	 * resume before returning.
	 */
	static GeminiMain start(String target) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeminiMain.class);
		intent.putExtra("TGT_SCN", target);
		return Robolectric.buildActivity(GeminiMain.class, intent).setup().get();
	}

	/**
	 * The flipper's child index, compared with GeminiMain.BOOKSTORE or BOOKSHELF.
	 */
	private int shownScreen(GeminiMain main) {
		return ((ViewFlipper) main.findViewById(R.id.flipper)).getDisplayedChild();
	}

	/** A store that was refreshed once: updates.zip from a filled bookstore folder. */
	private void refreshedStore() throws Exception {
		File folder = Files.createTempDirectory("store").toFile();
		BookstoreFolder.write(folder);
		Files.copy(new File(folder, "gemini/updates.zip").toPath(), new File(gemini, "updates.zip").toPath());
	}

	@Test
	public void firstLaunchShowsTheDialogAndTheStore() {
		GeminiMain main = start("Bookshelf");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.first_launch_popup_title), shadowOf(dialog).getTitle());
		assertEquals(GeminiMain.BOOKSTORE, shownScreen(main));
	}

	@Test
	public void anEmptyShelfShowsTheStoreWhateverIsAsked() throws Exception {
		refreshedStore();
		assertEquals(GeminiMain.BOOKSTORE, shownScreen(start("Bookshelf")));
		// Once updates.zip exists, the first-launch dialog is not shown.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Files.write(new File(gemini, "bookshelf_list.txt").toPath(), (SHELF_LINE + "\n").getBytes());
		assertEquals(GeminiMain.BOOKSHELF, shownScreen(start("Bookshelf")));
	}

	@Test
	public void aShortLineInTheBookListLeavesAnEmptyStore() throws Exception {
		ZipOutputStream updates = new ZipOutputStream(new FileOutputStream(new File(gemini, "updates.zip")));
		updates.putNextEntry(new ZipEntry("book_id.csv"));
		// The second row has only three fields; the check below shows that it empties the whole
		// store, not only that row.
		updates.write(("id,dlup\n" + SHELF_LINE + "\n10002,1,Moon\n").getBytes());
		updates.close();
		GeminiMain main = start("Bookstore");
		assertEquals(0, ((GridView) main.findViewById(R.id.bookStoreTable)).getAdapter().getCount());
		main.findViewById(R.id.buttonRefresh).performClick();
		// Even with an empty store, Refresh still starts the refresh service.
		assertEquals(GeminiRefreshService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void pauseAndResumeKeepOneReceiverOfEachKind() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeminiMain.class);
		ActivityController<GeminiMain> main = Robolectric.buildActivity(GeminiMain.class, intent).setup();
		// A receiver registered again on resume without being released on pause would make the
		// count below 2.
		main.pause().resume();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(GeminiMain.GEMINI_PROGRESS)).size());
	}

	@Test
	public void cartAndLibraryButtonsSwitchScreens() throws Exception {
		refreshedStore();
		Files.write(new File(gemini, "bookshelf_list.txt").toPath(), (SHELF_LINE + "\n").getBytes());
		GeminiMain main = start("Bookshelf");
		// With a store and a one-title shelf, both screens can be reached and each button switches
		// to its own.
		main.findViewById(R.id.buttonShop).performClick();
		assertEquals(GeminiMain.BOOKSTORE, shownScreen(main));
		main.findViewById(R.id.buttonLibrary).performClick();
		assertEquals(GeminiMain.BOOKSHELF, shownScreen(main));
	}

	@Test
	public void binOnAnEmptyShelfSaysItIsEmpty() {
		GeminiMain main = start("Bookshelf");
		// The shelf is empty here, as no file was written.
		main.findViewById(R.id.buttonDelete).performClick();
		assertEquals(main.getString(R.string.empty_bookshelf), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bannerArrowHidesAndShowsTheBannerAndTheStateIsKept() {
		GeminiMain main = start("Bookstore");
		main.findViewById(R.id.bannerArrow).performClick();
		// One click hides the banner and turns the arrow to the down drawable.
		assertEquals(R.drawable.banner_arrow_down_click_color, arrowOf(main));

		GeminiMain again = start("Bookstore");
		// Pre-draw listeners are fired by hand before the second screen's arrow is read.
		again.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
		assertEquals(R.drawable.banner_arrow_down_click_color, arrowOf(again));
		again.findViewById(R.id.bannerArrow).performClick();
		assertEquals(R.drawable.banner_arrow_up_click_color, arrowOf(again));
		// The default false makes a missing key fail, so the second click must have stored true.
		assertTrue(again.getSharedPreferences("hk.velrizo.pensgemini_preferences", 0).getBoolean("SHOW_BANNER", false));
	}

	private int arrowOf(GeminiMain main) {
		// The drawable's source resource ID tells which arrow is shown.
		return shadowOf(((ImageView) main.findViewById(R.id.bannerArrow)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void menuBannerAndBack() {
		GeminiMain main = start("Bookstore");
		shadowOf(main).clickMenuItem(R.id.AboutUsOpt);
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutPage.class.getName(), about.getComponent().getClassName());
		// Building AboutPage checks that it sets up from the intent the menu sent.
		Robolectric.buildActivity(AboutPage.class, about).setup();

		main.findViewById(R.id.bannerImage).performClick();
		Intent site = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(Uri.parse("http://www.publisher.example"), site.getData());

		main.onBackPressed();
		// Back on the main screen moves the task to the back rather than leaving it.
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}
}
