package com.galrelin.common.divelog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galrelin.common.bluebuddyapp.AppState;
import com.galrelin.common.bluebuddyapp.BlueBuddyMenu;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.activities.DivePlanActivity;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.storage.DiveLogStore;
import com.galrelin.common.licensing.LoginResult;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.serialize.json.JsonSerializer;
import com.galrelin.stubs.VendorServer;
import com.galrelin.watershot.WatershotMenuHandler;
import com.galrelin.watershot.WatershotServerComms;
import com.galrelin.watershot.licensing.LicenseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The vendor web service stand-in on a free port, with one user, and the dive log hooks joined as
 * BlueBuddyApplication and WatershotApplication join them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DiveLogTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected Application app;
	protected VendorServer server;

	@Before
	public void joinHooks() throws Exception {
		clearStatics(AppState.class, null);
		clearStatics(LicenseManager.class, "purchaseListener");
		app = RuntimeEnvironment.getApplication();
		Files.write(folder.newFile("users.properties").toPath(), "diver1=pw\\tme@x.org\\tA\\tB\\t7\n".getBytes(StandardCharsets.UTF_8));
		server = new VendorServer(0, folder.getRoot());
		server.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_url", "http://127.0.0.1:" + server.getPort() + "/").commit();

		WatershotServerComms.getInstance().setContext(app);
		DiveLogExtensions.accountProvider = AppState.getInstance();
		DiveLogExtensions.logExporter = DiveLogStore.getInstance();
		DiveLogExtensions.siteProvider = DiveLogStore.getInstance();
		DiveLogExtensions.menuExtension = BlueBuddyMenu.getInstance();
		DiveLogStore.getInstance().init(app);
		DiveLogExtensions.activityHandler = WatershotMenuHandler.getInstance();
		LicenseManager.init(app);
		DiveLogExtensions.divePalUpgradeHandler = LicenseManager.createDivePalUpgradeHandler();
		DiveLogCompoundActivity.pendingHeader = null;
		DivePlanActivity.pendingHeaders = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The classes keep their statics from test to test: each test starts as a fresh process would. */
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

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void login() throws InterruptedException {
		AppState.getInstance().login("diver1", "pw", "test", new ResultCallback<LoginResult>() {
			@Override public void onResult(LoginResult result) { }
			@Override public void onError(String message) { }
		});
		await(() -> AppState.getInstance().isLoggedIn());
	}

	protected DiveLogHeader saveLog(int type, String title, float depth, int minutes) {
		DiveLogHeader header = DiveLogFactory.createHeader(type, app);
		header.getUserData().setTitle(title);
		header.getProfile().setMaxDepth(depth);
		header.getProfile().setDiveTime(minutes * 60);
		DiveLogStore.getInstance().saveLog(app, header);
		return header;
	}

	/** A log the server holds, as a file of its data folder. */
	protected void serverLog(String title, String owner) throws Exception {
		DiveLogHeader header = DiveLogFactory.createHeader(0, app);
		header.getUserData().setTitle(title);
		JsonSerializer json = new JsonSerializer();
		header.writeFields(json);
		json.write("owner", owner);
		json.write("user_id", 9);
		new File(folder.getRoot(), "logs").mkdirs();
		Files.write(new File(folder.getRoot(), "logs/" + title + ".json").toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}
}
