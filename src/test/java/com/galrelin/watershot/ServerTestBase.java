package com.galrelin.watershot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galrelin.common.bluebuddyapp.AppState;
import com.galrelin.common.licensing.LicenseChecks;
import com.galrelin.common.networking.NetworkProgress;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.stubs.VendorServer;
import com.galrelin.watershot.licensing.LicenseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/**
 * Starts the vendor web service stand-in on a free port, points the app's server_url setting at it
 * and joins the server comms, login and licence hooks as the Application does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected Application app;
	protected VendorServer server;
	protected AppState comms;

	@Before
	public void startServer() throws Exception {
		// the classes keep their statics from test to test: start each test as a fresh process would
		clearStatics(AppState.class, null);
		clearStatics(LicenseManager.class, "purchaseListener");
		app = RuntimeEnvironment.getApplication();
		server = new VendorServer(0, folder.getRoot());
		server.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_url", "http://127.0.0.1:" + server.getPort() + "/").commit();

		// as WatershotApplication and BlueBuddyApplication join them
		comms = WatershotServerComms.getInstance();
		comms.setContext(app);
		LoginActivity.accountService = comms;
		LoginActivity.loginCallback = null;
		NetworkProgress.connectingMessage = R.string.connecting;
		LicenseChecks.clearLogin(app);
		LicenseManager.init(app);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static void clearStatics(Class<?> type, String keep) throws IllegalAccessException {
		for (Field field : type.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !field.getName().equals(keep)) {
				field.setAccessible(true);
				field.set(null, field.getType() == boolean.class ? (Object) false : null);
			}
		}
	}

	/** Runs the main looper, as the app's main thread would, until done (at most 10 s). */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
