/*
 * Launches one activity in the Robolectric runtime, lets its delayed main-thread work run, then
 * draws its whole window into a bitmap and writes that as a PNG. The class comes from the activity
 * system property, defaulting to WatershotActivity, and the file is named after the class's simple
 * name.
 */
package com.galrelin.watershot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): the vendor web service stand-in and the app start on a device with a
 * camera as for the tests (the Application from the manifest, its services), then the camera
 * launcher, or the activity named by -Dactivity, is launched and a screenshot is saved under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends DiveScreenTestBase {

	@Test
	public void start() throws Exception {
		// The value must be a fully qualified class name, because it both names the intent's
		// component and is loaded with Class.forName.
		String name = System.getProperty("activity", WatershotActivity.class.getName());
		Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(app, name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Runs main-looper tasks due within the next two seconds, so delayed start-up work lands
		// before the window is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The directory is not created here, so opening the stream fails if target is absent.
		File file = new File("target", "screenshot-" + type.getSimpleName() + ".png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
