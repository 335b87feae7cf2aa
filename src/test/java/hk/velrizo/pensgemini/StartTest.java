/*
 * Checks the two start-up steps before the main screen. The launcher must hand GeminiStart its
 * settings as extras, and the splash must open GeminiMain on the bookshelf only after its delay.
 * Both tests read the intents Robolectric records instead of starting activities, and move the
 * main looper's clock by hand to time the splash.
 */
package hk.velrizo.pensgemini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import hk.velrizo.geminiv1b.GeminiMain;
import hk.velrizo.geminiv1b.GeminiStart;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherHandsItsSettingsToGeminiStart() {
		PENsGeminiV1b launcher = Robolectric.buildActivity(PENsGeminiV1b.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(GeminiStart.class.getName(), next.getComponent().getClassName());
		assertEquals("/gemini", next.getStringExtra("FTP_DIR"));
		assertEquals("Bookstore", next.getStringExtra("BOOKSTORE_NAME"));
		assertEquals(120, next.getIntExtra("BOOKSTORE_COVER_WIDTH", 0));
		assertEquals(50, next.getIntExtra("MAX_BOOKSTORE_ENTRY", 0));
		// GEMINI_PATH must equal the app's own external files folder, where the other tests look
		// for fetched files.
		assertEquals(launcher.getExternalFilesDir(null).getAbsolutePath(), next.getStringExtra("GEMINI_PATH"));
	}

	@Test
	public void welcomeScreenOpensTheBookshelfAfterTwoSeconds() {
		Intent launch = shadowOf(Robolectric.buildActivity(PENsGeminiV1b.class).setup().get())
				.getNextStartedActivity();
		GeminiStart welcome = Robolectric.buildActivity(GeminiStart.class, launch).setup().get();
		assertNotNull(((ImageView) welcome.findViewById(hk.velrizo.geminiv1b.R.id.splash_opening)).getDrawable());

		// At 1900 ms nothing has started, and at 2100 ms GeminiMain has, so the splash delay lies
		// between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(welcome).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent main = shadowOf(welcome).getNextStartedActivity();
		assertEquals(GeminiMain.class.getName(), main.getComponent().getClassName());
		assertEquals("Bookshelf", main.getStringExtra("TGT_SCN"));
		assertEquals("/gemini", main.getStringExtra("FTP_DIR"));
		// The splash finishes itself once it opens the main screen, so it is not left behind it.
		assertTrue(welcome.isFinishing());

		// Back on the splash cancels the pending launch
		ActivityController<GeminiStart> left = Robolectric.buildActivity(GeminiStart.class, launch).setup();
		left.get().onBackPressed();
		left.pause().stop().destroy();
		// 2100 ms is past the delay that opened the main screen above, so a launch that was still
		// pending would have been recorded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertNull(shadowOf(left.get()).getNextStartedActivity());
	}
}
