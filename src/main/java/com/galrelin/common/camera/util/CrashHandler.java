/*
 * Replaces the process-wide uncaught-exception handler. When enabled, it writes the exception and
 * its cause chain, with stack traces, to a file in the app's files directory, then starts the
 * recovery activity with the message as an extra and ends the process. When disabled, it passes
 * the exception to the handler that was in place before install. The enabled flag is static and
 * starts false, so setEnabled(true) is required before any crash is recorded.
 */
package com.galrelin.common.camera.util;

import android.content.Context;
import android.content.Intent;

import com.galrelin.common.camera.activities.CameraActivity;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Date;

public class CrashHandler implements UncaughtExceptionHandler
{
	private Context context;
	private String filePath;
	private Class<? extends CameraActivity> recoveryActivity;
	private UncaughtExceptionHandler previousHandler;
	
	private static boolean enabled = false;

	public CrashHandler(
			Context context, 
			String filePath, 
			Class<? extends CameraActivity> recoveryActivity, 
			UncaughtExceptionHandler previousHandler)
	{
		this.context = context;
		this.filePath = filePath;
		this.recoveryActivity = recoveryActivity;
		this.previousHandler = previousHandler;
	}
	
	public static void install(Context context, Class<? extends CameraActivity> recoveryActivity)
	{
		// Find previous handler (to avoid multiple installation of this handler).
		UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Skips over earlier CrashHandler instances. If handler A, whose previous handler is X, is
		// already installed, a second install also chains to X instead of to A.
		while (previousHandler != null && previousHandler instanceof CrashHandler)
			previousHandler = ((CrashHandler)previousHandler).getPreviousHandler();
		
		// The file name is fixed at install time from Date.toString(), so each install writes to
		// its own path.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(
				context, 
				context.getFilesDir() + "/" + (new Date()).toString() + ".crash", 
				recoveryActivity,
				previousHandler));
	}
	
	public static void setEnabled(boolean uncExHandlerEnabled)
	{
		enabled = uncExHandlerEnabled;
	}
	
	public UncaughtExceptionHandler getPreviousHandler()
	{
		return previousHandler;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable exception)
	{
		if (!enabled)
		{
			this.previousHandler.uncaughtException(thread, exception);
			return;
		}
		
		StringBuilder msg = new StringBuilder();
		
		Throwable ex = exception;
		// Each exception in the chain adds its message, a separator, one line per stack frame and
		// another separator, with "Caused By:" between links.
		while (ex != null)
		{
			msg.append(ex.getMessage() + "\r\n");
			msg.append("----------\r\n");
			msg.append("\r\n");
			
			StackTraceElement[] stackTraceElements = ex.getStackTrace();
	        for (StackTraceElement stackTraceElement : stackTraceElements)
	            msg.append(stackTraceElement.toString() + "\r\n");
	        msg.append("----------\r\n");
	        
	        ex = ex.getCause();
	        if (ex != null)
	        {
	        	msg.append("\r\n");
	        	msg.append("Caused By:\r\n");
	        }
		}
		
	    try
		{
			// Write errors are only printed, so the recovery activity still starts when the log
			// cannot be saved.
			FileWriter writer = new FileWriter(filePath);
			writer.write(msg.toString());
			writer.flush();
			writer.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	    
	    Intent intent = new Intent(context, recoveryActivity);
	    // The extra carries the top exception's localized message, which may be null.
	    intent.putExtra("com.galrelin.common.camera.activities.CRASH_RECOVERY", exception.getLocalizedMessage());
	    // NEW_TASK is needed because the start comes from a Context that may not be an activity.
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(intent);
	    
	    // Ends the crashed process right after the start request.
	    System.exit(0);
	}
}
