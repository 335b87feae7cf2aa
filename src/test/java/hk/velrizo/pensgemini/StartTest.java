package hk.velrizo.pensgemini;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import hk.velrizo.geminiv1b.GeminiStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherHandsItsSettingsToGeminiStart() {
		PENsGeminiV1b launcher = Robolectric.buildActivity(PENsGeminiV1b.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(GeminiStart.class.getName(), next.getComponent().getClassName());
		assertEquals("/gemini", next.getStringExtra("FTP_DIR"));
		assertEquals(120, next.getIntExtra("BOOKSTORE_COVER_WIDTH", 0));
	}
}
