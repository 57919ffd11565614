package com.galrelin.common.camera.util;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.galrelin.common.camera.CameraPrefs;

import java.io.IOException;

/**
 * Surface view that drives a Camera preview owned by the caller. This class never releases the
 * camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private SurfaceHolder holder;
	private Camera camera;
	private Context context;

	@SuppressWarnings("deprecation")
	public CameraPreview(Context context, Camera camera, CameraPrefs.CameraMode mode)
	{
		super(context);
		this.camera = camera;
		this.context = context;
		
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		holder = getHolder();
		holder.addCallback(this);
	}
	
	/**
	 * Returns the supported preview size that fits inside the surface, measured in long and short
	 * sides so orientation does not matter. The closest aspect ratio wins, and the larger area
	 * breaks ties. For a 1080x1920 surface (ratio 1.78), 1280x720 beats 1440x1080 (1.33). Returns
	 * null when no size fits.
	 */
	private Size chooseOptimalSize(Parameters parameters, int w, int h)
	{
		boolean landscape = w >= h;
		int longDim = landscape ? w : h;
		int shortDim = landscape ? h : w;
		float ratio = (float)longDim / shortDim;
		
		Size opt = null;
		
        for (Size size : parameters.getSupportedPreviewSizes())
        {
            if ((size.width <= longDim && size.height <= shortDim))
            {
            	if (opt != null)
            	{
            		float curRatio = (float)opt.width / opt.height;
            		float newRatio = (float)size.width / size.height;
            		// 1st criteria - optimal ratio.
            		// 2nd - bigger picture.
            		float curDist = Math.abs(curRatio - ratio);
            		float newDist = Math.abs(newRatio - ratio);
            		int curArea = opt.width * opt.height;
            		int newArea = size.width * size.height;
            		// && binds tighter than ||, so area only counts when the ratio distances
            		// differ by under 0.01.
            		if (newDist < curDist || Math.abs(curDist - newDist) < 0.01f && newArea > curArea)
            		{
            			opt = size;
            		}
            	}
            	else
            	{
            		opt = size;
            	}
            }
        }
        
        return opt;
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
	{
		// If your preview can change or rotate, take care of those events
		// here. Make sure to stop the preview before resizing or
		// reformatting it.
		if (holder.getSurface() == null)
		{
			// Preview surface does not exist.
			return;
		}
		
		// Stop preview before making changes.
		try
		{
			// The preview is stopped before the size changes and restarted afterwards.
			camera.stopPreview();
		}
		catch (Exception e)
		{
			// Ignore: tried to stop a non-existent preview.
		}

		// Set preview size and make any resize, rotate or reformatting
		// changes here.
		Parameters params = camera.getParameters();
		Size size = chooseOptimalSize(params, width, height);
		// With no fitting size, the camera keeps its current preview size.
		if (size != null)
			params.setPreviewSize(size.width, size.height);
		
		try
		{
			camera.setParameters(params);
			
			// Start preview with new settings.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		}
		catch (Exception e)
		{
			Log.d("CameraPreview", "Error starting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		try
		{
			camera.setPreviewDisplay(holder);
			
			WindowManager window = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			int orientation = window.getDefaultDisplay().getRotation();
			// ROTATION_90 keeps the camera's current orientation. The other rotations map 0 to 90,
			// 180 to 270 and 270 to 180.
			switch (orientation)
			{
				case Surface.ROTATION_0:
					camera.setDisplayOrientation(90);
					break;
				case Surface.ROTATION_90:
					break;
				case Surface.ROTATION_180:
					camera.setDisplayOrientation(270);
					break;
				case Surface.ROTATION_270:
					camera.setDisplayOrientation(180);
					break;
			}
			
			camera.startPreview();
		}
		catch (IOException e)
		{
			Log.d("CameraPreview", "Error setting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
}
