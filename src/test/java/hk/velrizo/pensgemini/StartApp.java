/*
 * Walks the app's start-up chain under Robolectric: it builds the launcher, then keeps building
 * whatever activity the last screen started until one starts none. For each screen it first drains
 * the main looper, then show() prints visible texts through printTexts() and draws the decor view
 * into a PNG. The clock is then moved on three seconds so delayed launches fire before the next
 * started intent is read.
 */
package hk.velrizo.pensgemini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users do, under Robolectric as the host: the launcher, then each screen
 * that the app opens by itself. It prints each screen's class and texts and saves a picture of it
 * under target/screens/. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity screen = Robolectric.buildActivity(PENsGeminiV1b.class).setup().get();
		Intent next = shadowOf(screen).getNextStartedActivity();
		while (next != null) {
			// The next screen's class is loaded by name from the intent's component and built with
			// that intent, so it gets the extras the previous screen sent.
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			show(screen);
			// Three seconds is past the splash's delay before it opens the main screen, so that
			// launch has been started before the next intent is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			next = shadowOf(screen).getNextStartedActivity();
		}
	}

	private static void show(Activity screen) throws Exception {
		String name = screen.getClass().getSimpleName();
		System.out.println("== " + screen.getClass().getName());
		printTexts(screen.getWindow().getDecorView());
		View root = screen.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; the class's NATIVE graphics mode makes
		// draw() paint real pixels into it.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The path is relative to the working directory, and the file takes the screen's simple
		// name, so a screen shown twice keeps only its last picture.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   picture: " + file.getPath());
	}

	private static void printTexts(View view) {
		// Both INVISIBLE and GONE views are skipped with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
