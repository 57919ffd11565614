package com.galrelin.common.camera.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.galrelin.common.camera.activities.CameraActivity;
import com.galrelin.watershot.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest extends ServerTestBase {
	/** Until the camera screen enables it, a crash goes on to the handler that was there before (never enabled here: it exits). */
	@Test
	public void installedHandlerPassesCrashesOnWhileDisabled() {
		Application app = RuntimeEnvironment.getApplication();
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] seen = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seen[0] = e);
		try {
			CrashHandler.install(app, CameraActivity.class);
			CrashHandler.install(app, CameraActivity.class);
			CrashHandler handler = (CrashHandler) Thread.getDefaultUncaughtExceptionHandler();
			assertFalse(handler.getPreviousHandler() instanceof CrashHandler);
			RuntimeException boom = new RuntimeException("boom");
			handler.uncaughtException(Thread.currentThread(), boom);
			assertSame(boom, seen[0]);
			assertNull(shadowOf(app).getNextStartedActivity());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}
