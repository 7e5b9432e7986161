/*
 * Launches the app as a device would and reports what its first screen shows. It finds the
 * launcher activity in the manifest and runs it for a set time against the local MusicServer,
 * draining the main looper as it goes. It then prints every visible text and the activities it
 * started, and saves a PNG of the window.
 */
package ru.draralix.android;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.draralix.StandIn;

/**
 * The start command (see README): launches the manifest's launcher activity the way Android
 * would, runs the main looper for -Dstart.seconds (default 5), prints the texts the screen shows
 * and the screens it opened, and saves target/start.png. The stand-in server answers the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandIn.start();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// The manifest must declare a launcher activity; otherwise launch is null and the next
		// line fails.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		// Integer.getInteger reads the system property, so -Dstart.seconds=10 runs for 10000 ms.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 5);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		View root = activity.getWindow().getDecorView();
		System.out.println("== " + launcher.getName() + " shows:");
		printTexts(root);
		// getNextStartedActivity consumes each intent, so this prints them in start order until
		// none is left.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null;) {
			System.out.println("== it opened: " + next.getComponent().getClassName());
		}

		// NATIVE graphics mode makes draw paint real pixels; a window of zero width or height
		// makes createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth-first, skipping empty texts and any view that isn't shown, together
	 * with its children.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
