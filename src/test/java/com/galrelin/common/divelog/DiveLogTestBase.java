/*
 * Base for the logbook tests. It clears the screens' static pending logs before each test. Its
 * helpers either save a log to the device store or write one as a JSON file into the server's data
 * folder.
 */
package com.galrelin.common.divelog;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.activities.DivePlanActivity;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.storage.DiveLogStore;
import com.galrelin.common.serialize.json.JsonSerializer;
import com.galrelin.watershot.ServerTestBase;

import org.junit.Before;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The web service stand-in and the app's logbook; the screens' pending logs are static, so each
 * test starts without them.
 */
public abstract class DiveLogTestBase extends ServerTestBase {

	@Before
	public void clearPendingLogs() {
		DiveLogCompoundActivity.pendingHeader = null;
		DivePlanActivity.pendingHeaders = null;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected DiveLogHeader saveLog(int type, String title, float depth, int minutes) {
		DiveLogHeader header = DiveLogFactory.createHeader(type, app);
		header.getUserData().setTitle(title);
		header.getProfile().setMaxDepth(depth);
		// Minutes are multiplied by 60, so 25 is stored as 1500.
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
		// The title is also the file name, so each server log needs a distinct title. The owner
		// and user_id are written after the header's own fields.
		Files.write(new File(folder.getRoot(), "logs/" + title + ".json").toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}
}
