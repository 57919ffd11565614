/*
 * Checks CrashHandler in two states. Installed but disabled, it passes a crash to the handler it
 * replaced. Once the camera screen has started, it reopens that screen with the crash message and
 * exits the process. Both tests change global state, either the default handler or the security
 * manager, and put it back in finally so that later tests run normally.
 */
package com.galrelin.common.camera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galrelin.common.camera.activities.CameraActivity;
import com.galrelin.watershot.ServerTestBase;
import com.galrelin.watershot.WatershotActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest extends ServerTestBase {
	/** Until the camera screen enables it, a crash goes on to the handler that was there before (never enabled here: it exits). */
	@Test
	public void installedHandlerPassesCrashesOnWhileDisabled() {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] seen = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seen[0] = e);
		try {
			CrashHandler.install(app, CameraActivity.class);
			// Even after a second install, the handler it passes crashes to is not a CrashHandler,
			// so repeated installs don't chain onto each other.
			CrashHandler.install(app, CameraActivity.class);
			CrashHandler handler = (CrashHandler) Thread.getDefaultUncaughtExceptionHandler();
			assertFalse(handler.getPreviousHandler() instanceof CrashHandler);
			RuntimeException boom = new RuntimeException("boom");
			handler.uncaughtException(Thread.currentThread(), boom);
			assertSame(boom, seen[0]);
			// No recovery screen is started while the handler is disabled.
			assertNull(shadowOf(app).getNextStartedActivity());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}

	/** Once the camera screen has started, a crash opens it again with the crash's message, and the process ends. */
	@Test
	public void crashAfterTheCameraScreenStartedOpensItForRecovery() {
		// Sent before setup so that a sticky battery intent exists when the screen starts.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		Robolectric.buildActivity(WatershotActivity.class).setup();
		boolean exited = false;
		// checkPermission allows everything, so the test can remove the manager afterwards.
		// checkExit throws, so System.exit becomes a catchable SecurityException instead of ending
		// the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
		} catch (SecurityException e) {
			exited = true;
		} finally {
			System.setSecurityManager(null);
			// Starting the screen enabled the handler, so it is disabled here to keep later
			// crashes on the normal path.
			CrashHandler.setEnabled(false);
		}
		assertTrue(exited);
		Intent recovery = shadowOf(app).getNextStartedActivity();
		assertEquals(WatershotActivity.class.getName(), recovery.getComponent().getClassName());
		assertEquals("boom", recovery.getStringExtra("com.galrelin.common.camera.activities.CRASH_RECOVERY"));
	}
}
