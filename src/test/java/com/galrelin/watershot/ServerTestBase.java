/*
 * Starts the app afresh for each test. A VendorServer serves from the test's temporary folder on a
 * free port; a lifecycle callback, run before the Application's onCreate, resets the app's
 * statics, points server_url at that server and lets subclasses set up the device. Once the
 * Application exists, the services it started are created by hand and the main looper is run.
 * Helpers register and log in through AppState and wait on conditions by advancing the looper
 * clock, and stopApp stops the server after each test.
 */
package com.galrelin.watershot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.runner.lifecycle.ApplicationLifecycleCallback;
import androidx.test.runner.lifecycle.ApplicationLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.ApplicationStage;

import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DCBuddyCommunicationManager;
import com.galrelin.common.bluebuddyapp.AppState;
import com.galrelin.common.camera.CameraPrefs;
import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.divelog.share.ShareRegistry;
import com.galrelin.common.licensing.LicenseChecks;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.sdc.simulation.SdccDiveManager;
import com.galrelin.common.sdc.simulation.SensorDepthSimulator;
import com.galrelin.stubs.VendorServer;
import com.galrelin.watershot.licensing.LicenseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Each test is one start of the app on a device, in a new process: the vendor web service stand-in
 * runs on a free port and the app's server_url setting points at it before Robolectric creates the
 * Application named in the manifest, and the services the app started are created as the system
 * creates them.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class ServerTestBase {
	/** The password "secret1" MD5-hashed, as the app sends it. */
	protected static final String HASHED_PASSWORD = "e5e86212b9af265ceaa0d65f329d0f32";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected Application app;
	protected VendorServer server;
	protected AppState comms;
	/**
	 * Holds CameraPrefs.isPurchasesRestored as read before onCreate; only when it is true does
	 * startApp wait for the licence request.
	 */
	private boolean firstRun;

	@Before
	public void startApp() throws Exception {
		// Port 0 lets the server take any free port, read back by getPort for server_url.
		server = new VendorServer(0, folder.getRoot());
		server.start();
		ApplicationLifecycleCallback device = (application, stage) -> {
			// At PRE_ON_CREATE the Application is attached but onCreate has not run, so the reset
			// statics and the preferences written here are what onCreate sees.
			if (stage == ApplicationStage.PRE_ON_CREATE) {
				newProcess();
				app = application;
				PreferenceManager.getDefaultSharedPreferences(app).edit()
						.putString("server_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
				setUpDevice();
				firstRun = CameraPrefs.isPurchasesRestored(app);
			}
		};
		ApplicationLifecycleMonitorRegistry.getInstance().addLifecycleCallback(device);
		// With LazyApplication on, this call creates the Application and fires the callback;
		// removing it afterwards keeps it from running again.
		RuntimeEnvironment.getApplication();
		ApplicationLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(device);
		Intent intent;
		// Robolectric only records startService calls; each recorded service is built and given
		// create and onStartCommand with flags 0 and start id 1, as the system would do.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
		}
		comms = AppState.getInstance();
		// Runs what onCreate and the services posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		// a first run asks the server for the licences bought on the device, one request after the other:
		// the test begins once both are asked
		if (firstRun)
			await(() -> server.asked.contains("mobile/divePAL/user/NotLoggedInSDCCLicense.php"));
	}

	/** What the device has before the app starts (the app is attached, not yet created). */
	protected void setUpDevice() {
	}

	@After
	public void stopApp() {
		server.stop();
	}

	/** The app's classes keep their statics from test to test: a new process has none of them. */
	private static void newProcess() {
		for (Class<?> type : Arrays.asList(AppState.class, LicenseManager.class, LicenseChecks.class, DiveLogExtensions.class,
				ShareRegistry.class, SensorDepthSimulator.class, SdccDiveManager.class, BlueBuddyCommunicationManager.class,
				DCBuddyCommunicationManager.class)) {
			for (Field field : type.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getName().equals("purchaseListener")) {
					// Lets private fields be written.
					field.setAccessible(true);
					try {
						field.set(null, field.getType() == boolean.class ? (Object) false : null);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}

	/**
	 * A callback that drops both result and error, for calls whose effect the tests wait for by
	 * other means.
	 */
	private static <T> ResultCallback<T> ignore() {
		return new ResultCallback<T>() {
			@Override public void onResult(T result) { }
			@Override public void onError(String message) { }
		};
	}

	/** An account on the server: "diver01", password "secret1". */
	protected void register() throws InterruptedException {
		comms.register("diver01", HASHED_PASSWORD, "diver@example.org", "Ann", "Diver", ignore());
		// Registration counts as done once the server has written its users file into the test
		// folder.
		await(() -> new File(folder.getRoot(), "users.properties").exists());
	}

	/** The account registered and logged in to, as the login screen does. */
	protected void login() throws InterruptedException {
		register();
		comms.login("diver01", HASHED_PASSWORD, "client", ignore());
		// isLoggedIn is polled while the main looper runs, so the login's callbacks can arrive.
		await(comms::isLoggedIn);
	}

	/** Runs the main looper and its clock, as the app's main thread would, until done (at most 10 s). */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 2000 rounds of 5 ms looper time plus 5 ms real sleep, so a condition never met
		// gives up after about 10 s without failing and the caller's asserts catch it; the sleep
		// gives the server threads time to answer.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
			Thread.sleep(5);
		}
		// A last idle runs tasks due now, even when the condition turned true before the loop ran.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
