/*
 * A lazily created singleton. register replaces the application it holds, and unregister clears it
 * only when given that same instance, so an unregister for an older application leaves a newer
 * registration in place.
 */
package com.galrelin.common.bluebuddyapp.log;

import android.app.Application;

/**
 * The app's link to the dive log library: holds the application it was registered with.
 */
public class AppLogManager {

	private static AppLogManager instance;

	private Application application;

	public static AppLogManager getInstance() {
		if (instance == null) {
			instance = new AppLogManager();
		}
		return instance;
	}

	public void register(Application application) {
		this.application = application;
	}

	public void unregister(Application application) {
		if (this.application == application) {
			this.application = null;
		}
	}
}
