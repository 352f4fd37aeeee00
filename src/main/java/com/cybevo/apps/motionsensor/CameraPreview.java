package com.cybevo.apps.motionsensor;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/** A basic Camera preview class */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "Camara01";

	private SurfaceHolder mHolder;
	private Camera mCamera;
	private Camera.PreviewCallback previo;

	public CameraPreview(Context context,Camera.PreviewCallback previo,Camera camera) {
		super(context);

		// Stores the frame callback; it is attached each time the preview starts, after
		// releaseCamera cleared it.
		this.previo=previo;

		mCamera = camera;

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
		// deprecated setting
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {

		// The Surface has been created, now tell the camera where to draw the preview.
		try {
			Log.v(TAG,"mCamera nulo "+(mCamera==null));
			Log.v(TAG,"previo "+(previo==null));
			// The activity could not open a camera: there is no preview to start.
			if (mCamera == null) return;
			mCamera.setPreviewCallback(previo);
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();

		} catch (IOException e) {
			Log.d(TAG, "Error setting camera preview: " + e.getMessage());
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

		 // The camera is released by the activity, so this only stops the preview.
		 if (mCamera != null) mCamera.stopPreview();

		// Take care of releasing the Camera preview in your activity.
		getHolder().removeCallback(this);

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// If your preview can change or rotate, take care of those events here.
		// Make sure to stop the preview before resizing or reformatting it.

		if (mHolder.getSurface() == null){
			// preview surface does not exist
			return;
		}

 		// stop preview before making changes
		try {
			// Stopping before reattaching the display and restarting is required when the surface
			// changes; a failure here is ignored because no preview may be running yet.
			mCamera.stopPreview();
		} catch (Exception e){
			// ignore: tried to stop a non-existent preview
		}

		// start preview with new settings
		try {
			mCamera.setPreviewCallback(previo);
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();


		} catch (Exception e){
			Log.d(TAG, "Error starting camera preview: " + e.getMessage());
		}

	}

}
